/*
 * Lets a cart's owner set the cart's lore by typing it in chat. startLoreCustomization checks
 * ownership and, when garage upgrades are active, the LORE unlock, then records a session keyed by
 * the player's UUID and prints instructions. onPlayerChat then captures that player's chat
 * messages until one is saved, cleared or cancelled. Lore is stored as one pipe-separated string
 * in the cart's persistent data under "custom_lore", and getCartLoreLines splits it and translates
 * colors for display. Every cart lookup scans the entities of all loaded worlds.
 */
package com.cysaro.freecarts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.persistence.PersistentDataType;

public class CartLoreHandler implements Listener {
    
    private final FreeCarts plugin;
    // Map of player UUID to cart lore customization session
    private final Map<UUID, LoreCustomizationSession> activeSessions;
    
    public CartLoreHandler(FreeCarts plugin) {
        this.plugin = plugin;
        // A concurrent map is used because the chat handler reads and removes sessions from the
        // chat event's thread, while the other methods and the scheduled tasks touch the map from
        // the main thread.
        this.activeSessions = new ConcurrentHashMap<>();
    }
    
    
    /**
     * Start lore customization for a cart
     */
    public void startLoreCustomization(Player player, UUID cartId) {
        // Check if player owns the cart
        if (!plugin.getOwnershipHandler().isOwner(cartId, player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("customize-only-own-carts"));
            return;
        }
        
        // Check if lore feature is unlocked
        if (plugin.getGarageHandler() != null && 
            plugin.getGarageHandler().getUpgradeHandler() != null &&
            plugin.getGarageHandler().getUpgradeHandler().isUpgradesEnabled()) {
            
            // This unlock check only runs when the garage handler, its upgrade handler and
            // upgrades are all enabled; if any of them is missing or off, owning the cart is
            // enough.
            if (!plugin.getGarageHandler().getUpgradeHandler().hasFeatureUnlocked(
                    player.getUniqueId(), GarageUpgradeHandler.GarageFeature.LORE)) {
                player.sendMessage(plugin.getMessage("garage-feature-locked-lore"));
                return;
            }
        }
        
        // Get existing lore if any
        String existingLore = getCartLore(cartId);
        
        // Create customization session
        LoreCustomizationSession session = new LoreCustomizationSession(cartId, existingLore);
        // A second call replaces the player's earlier session, so only the most recent cart is
        // edited.
        activeSessions.put(player.getUniqueId(), session);
        
        // Send instructions
        sendLoreInstructions(player, existingLore);
    }
    
    /**
     * Send lore customization instructions
     */
    private void sendLoreInstructions(Player player, String existingLore) {
        player.sendMessage(plugin.translateColors("&8&m                                                    "));
        player.sendMessage(plugin.getMessage("customize-lore-message1"));
        player.sendMessage("");
        player.sendMessage(plugin.getMessage("customize-lore-message2"));
        player.sendMessage(plugin.getMessage("customize-lore-message3"));
        player.sendMessage("");
        player.sendMessage(plugin.getMessage("customize-lore-message4"));
        player.sendMessage(plugin.getMessage("customize-lore-message5"));
        player.sendMessage(plugin.getMessage("customize-lore-message6"));
        player.sendMessage("");
        player.sendMessage(plugin.getMessage("customize-lore-message7"));
        // These example lines are sent without translateColors, so the player sees the literal
        // codes rather than colored text.
        player.sendMessage("&0 &1 &2 &3 &4 &5 &6 &7");
        player.sendMessage("&8 &9 &a &b &c &d &e &f");
        player.sendMessage("");
        player.sendMessage(plugin.getMessage("customize-lore-message8"));
        player.sendMessage("&l = Bold   &o = Italic   &n = Underline");
        player.sendMessage("&m = Strike   &k = Magic   &r = Reset");
        player.sendMessage("");
        
        if (existingLore != null && !existingLore.isEmpty()) {
            player.sendMessage(plugin.getMessage("customize-lore-message9"));
            // The split takes a regex and "|" is alternation there, so it must be escaped;
            // String.split also drops trailing empty parts, so "a|b|" lists two lines.
            String[] lines = existingLore.split("\\|");
            for (String line : lines) {
                player.sendMessage(plugin.translateColors("&7- " + line));
            }
            player.sendMessage("");
        }
        
        player.sendMessage(plugin.getMessage("customize-lore-message10"));
        player.sendMessage(plugin.getMessage("customize-lore-message11"));
        player.sendMessage("");
        player.sendMessage(plugin.getMessage("customize-lore-message12"));
        player.sendMessage(plugin.translateColors("&8&m                                                    "));
    }
    
    /**
     * Handle chat message for lore input
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Check if player has active lore customization session
        LoreCustomizationSession session = activeSessions.get(playerId);
        // Players with no session chat normally.
        if (session == null) {
            return;
        }
        
        // Cancel the chat event
        event.setCancelled(true);
        
        String message = event.getMessage().trim();
        
        // Handle commands
        // Matching is case-insensitive, so a lore of exactly "cancel" or "clear" can never be
        // saved.
        if (message.equalsIgnoreCase("cancel")) {
            activeSessions.remove(playerId);
            player.sendMessage(plugin.getMessage("lore-customization-cancelled"));
            return;
        }
        
        if (message.equalsIgnoreCase("clear")) {
            // Clear on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                clearCartLore(session.cartId);
                activeSessions.remove(playerId);
                player.sendMessage(plugin.getMessage("lore-cleared"));
            });
            return;
        }
        
        // Process lore input
        String[] lines = message.split("\\|");
        
        // Validate line count (max 4 lines)
        if (lines.length > 4) {
            player.sendMessage(plugin.getMessage("lore-too-many-lines"));
            return;
        }
        
        // Validate line length (max 50 characters per line, color codes excluded)
        for (String line : lines) {
            // Codes are translated and then stripped before counting, so "&aHello" counts as 5
            // characters, not 7.
            String strippedLine = org.bukkit.ChatColor.stripColor(plugin.translateColors(line));
            if (strippedLine.length() > 50) {
                player.sendMessage(plugin.getMessage("lore-line-too-long"));
                return;
            }
        }
        
        // Save lore on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The raw message is stored, with its & codes and pipes intact; colors are only
            // translated when the lore is read back for display.
            setCartLore(session.cartId, message);
            activeSessions.remove(playerId);
            player.sendMessage(plugin.getMessage("lore-saved"));
            
            // Show preview
            player.sendMessage(plugin.getMessage("customize-lore-message13"));
            for (String line : lines) {
                player.sendMessage(plugin.translateColors("&7- " + line));
            }
        });
    }
    
    /**
     * Get cart lore
     */
    public String getCartLore(UUID cartId) {
        // Returns null both when the cart isn't loaded in any world and when it has no lore
        // stored.
        Minecart cart = findCartById(cartId);
        if (cart != null) {
            NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");
            if (cart.getPersistentDataContainer().has(loreKey, PersistentDataType.STRING)) {
                return cart.getPersistentDataContainer().get(loreKey, PersistentDataType.STRING);
            }
        }
        return null;
    }
    
    /**
     * Set cart lore
     */
    public void setCartLore(UUID cartId, String lore) {
        Minecart cart = findCartById(cartId);
        if (cart != null) {
            NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");
            // Overwrites any earlier lore; when the cart can't be found, nothing is written.
            cart.getPersistentDataContainer().set(loreKey, PersistentDataType.STRING, lore);
        }
    }
    
    /**
     * Clear cart lore
     */
    public void clearCartLore(UUID cartId) {
        Minecart cart = findCartById(cartId);
        if (cart != null) {
            NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");
            // Removing the key makes getCartLore return null afterwards, the same as for a cart
            // that never had lore.
            cart.getPersistentDataContainer().remove(loreKey);
        }
    }
    
    /**
     * Get formatted lore lines from cart
     */
    public List<String> getCartLoreLines(UUID cartId) {
        String lore = getCartLore(cartId);
        if (lore == null || lore.isEmpty()) {
            // Returns null rather than an empty list, so callers must check for null.
            return null;
        }
        
        List<String> lines = new ArrayList<>();
        String[] parts = lore.split("\\|");
        for (String part : parts) {
            // Each part is color-translated here, so callers get display-ready lines.
            lines.add(plugin.translateColors(part));
        }
        
        return lines;
    }
    
    /**
     * Find cart by UUID
     */
    private Minecart findCartById(UUID cartId) {
        // This is a linear scan of every entity in every world, and it only finds carts in loaded
        // chunks.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart) {
                    Minecart cart = (Minecart) entity;
                    if (cart.getUniqueId().equals(cartId)) {
                        return cart;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Cancel lore customization session
     */
    public void cancelSession(UUID playerId) {
        activeSessions.remove(playerId);
    }
    
    /**
     * Check if player has active lore session
     */
    public boolean hasActiveSession(UUID playerId) {
        // True from startLoreCustomization until the input is saved, cleared or cancelled, or
        // until cancelSession or cleanup removes it.
        return activeSessions.containsKey(playerId);
    }
    
    /**
     * Clean up all active sessions
     */
    public void cleanup() {
        // Sessions are dropped without any message to the players, whose later chat then goes
        // through as normal.
        activeSessions.clear();
    }
    
    /**
     * Lore customization session data
     */
    private static class LoreCustomizationSession {
        UUID cartId;
        String previousLore;
        
        LoreCustomizationSession(UUID cartId, String previousLore) {
            this.cartId = cartId;
            this.previousLore = previousLore;
        }
    }
}
