/*
 * Sends a disconnecting owner's in-world freecarts to the owner's garage, either right away or
 * after a keep window. The quit handler runs only when this feature and the garage are both
 * enabled. It scans loaded worlds for freecart-tagged minecarts whose recorded owner is the
 * quitting player. If any authorized player is online, it messages each one with a clickable
 * button and schedules storeIfNotKept. Otherwise the cart is stored at once. The three maps keyed
 * by cart UUID are shared by the quit handler, handleKeepClick and the delayed task, and cleanup
 * cancels and clears them all.
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.util.VersionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles the Auto Garage feature:
 * when a player who owns carts in-world disconnects, any currently-online
 * authorized players are notified and given a window to keep the cart
 * in-world before it is silently returned to the owner's garage.
 * Carts with no online authorized players are stored right away.
 * <p>
 * Only active when garage is enabled AND auto-garage.enabled is true.
 */
public class AutoGarageHandler implements Listener {

    private final FreeCarts plugin;

    // Pending store tasks keyed by cart UUID
    private final Map<UUID, BukkitTask> pendingStoreTasks = new ConcurrentHashMap<>();
    // Players that have been notified for a given cart UUID
    private final Map<UUID, Set<UUID>> notifiedPlayers = new ConcurrentHashMap<>();
    // Carts where someone has kept the cart in-world
    private final Map<UUID, Boolean> keptCarts = new ConcurrentHashMap<>();

    /**
     * Read on each quit, so a loadConfig call takes effect at the next disconnect.
     */
    private boolean enabled;
    /**
     * Read at quit time both for the task delay and for the seconds shown in the notification, so
     * the two always agree.
     */
    private int keepWindowSeconds;

    public AutoGarageHandler(FreeCarts plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Defaults to disabled and a 10 second window when the keys are absent. The constructor calls
     * this, so the fields are set before any event arrives.
     */
    public void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("freecarts.garage.auto-garage.enabled", false);
        this.keepWindowSeconds = plugin.getConfig().getInt("freecarts.garage.auto-garage.keep-window-seconds", 10);
    }

    public boolean isEnabled() {
        return enabled;
    }

    // -------------------------------------------------------------------------
    // Event handler
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The feature flag is checked first, so no world scan happens while it is off.
        if (!enabled) return;

        GarageHandler garageHandler = plugin.getGarageHandler();
        // Both a missing garage handler and a disabled garage stop the handler, because
        // storeCartToGarage depends on it.
        if (garageHandler == null || !garageHandler.isGarageEnabled()) return;

        Player owner = event.getPlayer();
        UUID ownerId = owner.getUniqueId();

        // Find all carts owned by this player that are currently in-world
        List<Minecart> ownedCarts = findOwnedCarts(ownerId);
        // A player who owns no loaded freecarts causes no work.
        if (ownedCarts.isEmpty()) return;

        for (Minecart cart : ownedCarts) {
            UUID cartId = cart.getUniqueId();

            // Check if any authorized players are online
            OwnershipHandler ownership = plugin.getOwnershipHandler();
            String cartName = ownership.getCartName(cartId);
            // The same fallback name is used in handleKeepClick, so messages always have a
            // non-null cart_name.
            if (cartName == null) cartName = "Freecart";

            Set<UUID> authorized = ownership.getAuthorizedPlayers(cartId);
            Set<Player> onlineAuthorized = getOnlineAuthorized(authorized);

            // Carts are handled one by one, so one owner can have some carts waiting on a window
            // and others stored immediately.
            if (!onlineAuthorized.isEmpty()) {
                // Start the keep-window
                notifiedPlayers.put(cartId, new HashSet<>());
                // A false entry acts like no entry in storeIfNotKept. Only Boolean.TRUE prevents
                // the store.
                keptCarts.put(cartId, false);

                // Notify authorized players
                Set<UUID> notified = notifiedPlayers.get(cartId);
                for (Player auth : onlineAuthorized) {
                    notified.add(auth.getUniqueId());
                    sendKeepNotification(auth, cartId, cartName, owner.getName());
                }

                // Schedule the actual garage store after the window
                long delayTicks = keepWindowSeconds * 20L;
                // The delay is in server ticks at 20 per second, so the default of 10 seconds
                // gives 200 ticks.
                BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    storeIfNotKept(cartId, ownerId);
                }, delayTicks);

                // If a window is already pending for this cart, for example after the owner
                // rejoins and quits again, the older task is cancelled so only the newest window
                // runs.
                BukkitTask earlier = pendingStoreTasks.put(cartId, task);
                if (earlier != null) earlier.cancel();
            } else {
                // No online authorized players — store immediately
                storeCartToGarage(cartId, ownerId);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Keep-click handler — invoked via the /freecart command when the button is tapped
    // -------------------------------------------------------------------------

    /**
     * Called when an authorized player clicks the keep button.
     * Cancels the pending store and keeps the cart in the world.
     */
    public void handleKeepClick(Player player, UUID cartId) {
        // A click counts only while a task is pending and the clicker was one of the players
        // notified for this cart. Otherwise the player gets the expired message, including after
        // the window task has already run.
        Set<UUID> notified = notifiedPlayers.get(cartId);
        if (!pendingStoreTasks.containsKey(cartId)
                || notified == null
                || !notified.contains(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("auto-garage-keep-expired"));
            return;
        }

        // Mark as kept and cancel the pending task
        keptCarts.put(cartId, true);
        // Removing the task and the notified set makes a second click on the same button get the
        // expired message.
        BukkitTask task = pendingStoreTasks.remove(cartId);
        if (task != null) task.cancel();
        notifiedPlayers.remove(cartId);

        String cartName = plugin.getOwnershipHandler().getCartName(cartId);
        if (cartName == null) cartName = "Freecart";

        player.sendMessage(plugin.getMessage("auto-garage-kept", "cart_name", cartName));
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private void storeIfNotKept(UUID cartId, UUID ownerId) {
        // All three entries are cleared before storing, so a click that arrives after this point
        // is treated as expired.
        pendingStoreTasks.remove(cartId);
        notifiedPlayers.remove(cartId);
        Boolean kept = keptCarts.remove(cartId);

        // A kept cart stays in the world, and its handler data stays untouched.
        if (Boolean.TRUE.equals(kept)) return; // someone tapped keep — don't store

        storeCartToGarage(cartId, ownerId);
    }

    /** Silently moves the cart to the owner's garage. */
    private void storeCartToGarage(UUID cartId, UUID ownerId) {
        // If the cart cannot be found, nothing is removed or stored, and its data remains
        // registered.
        Minecart cart = findCart(cartId);
        if (cart == null) return;

        CartHandler cartHandler = plugin.getCartHandler();
        FuelHandler fuelHandler = plugin.getFuelHandler();
        CartHealthHandler healthHandler = plugin.getHealthHandler();
        CartUpgradeHandler upgradeHandler = plugin.getUpgradeHandler();
        OwnershipHandler ownershipHandler = plugin.getOwnershipHandler();
        CartLoreHandler loreHandler = plugin.getCartLoreHandler();
        CartModelHandler modelHandler = plugin.getCartModelHandler();
        GarageHandler garageHandler = plugin.getGarageHandler();
        CartCustomizerHandler custHandler = plugin.getCartCustomizerHandler();
        CartCustomizerHandler.CartCustomizationData custData = custHandler.getCustomizationData(cartId);

        // Extract data
        Material displayBlockType = cartHandler.getDisplayBlockFromCartPublic(cart);
        String cartName = ownershipHandler.getCartName(cartId);
        // Missing fuel or health handlers default both levels to 100 on the item.
        int fuelLevel = fuelHandler != null ? fuelHandler.getCartFuelLevel(cartId) : 100;
        int healthLevel = healthHandler != null ? healthHandler.getCartHealth(cartId) : 100;
        UUID storedOwnerId = ownershipHandler.getOwner(cartId);
        Set<UUID> authorizedPlayers = ownershipHandler.getAuthorizedPlayers(cartId);
        String customLore = loreHandler != null ? loreHandler.getCartLore(cartId) : null;
        List<String> customLoreLines = loreHandler != null ? loreHandler.getCartLoreLines(cartId) : null;

        // Extract upgrades
        CartUpgradeHandler.CartUpgrades upgrades = null;
        // Upgrades stored on the entity's own data container take precedence. The handler's record
        // is the fallback, and a null or absent string falls through to it.
        if (upgradeHandler != null) {
            // Try reading from PDC first
            NamespacedKey upgradesKey = new NamespacedKey(plugin, "upgrades");
            if (cart.getPersistentDataContainer().has(upgradesKey, PersistentDataType.STRING)) {
                String upgradeData = cart.getPersistentDataContainer().get(upgradesKey,
                        PersistentDataType.STRING);
                if (upgradeData != null) {
                    upgrades = CartUpgradeHandler.CartUpgrades.deserialize(upgradeData);
                }
            }
            if (upgrades == null) {
                upgrades = upgradeHandler.getOrCreateUpgrades(cartId);
            }
        }

        // Extract model
        String modelName = modelHandler != null ? modelHandler.getModelId(cart) : null;
        // Custom model data is looked up only when the cart has a model id.
        Integer modelCustomData = (modelName != null && modelHandler != null)
                ? modelHandler.getModelCustomData(modelName) : null;

        // Remove from world and all handlers
        cartHandler.removeFreecart(cartId);
        // Every value the item needs is read above, before these calls discard the handler data.
        // Reading them afterwards would lose owner, fuel, health and upgrades.
        if (fuelHandler != null) fuelHandler.removeCartFuelData(cartId);
        if (healthHandler != null) healthHandler.removeCartHealthData(cartId);
        if (upgradeHandler != null) upgradeHandler.removeUpgradeData(cartId);
        ownershipHandler.removeOwnership(cartId);
        // The entity is removed only after its upgrades and model id have been read from it.
        cart.remove();
        if (modelHandler != null) modelHandler.removeModel(cartId);

        // Build the cart item
        ItemStack freecartItem = cartHandler.createFreecartItem(cartId, displayBlockType,
                cartName, custData.colorIndex, fuelLevel, healthLevel,
                storedOwnerId, authorizedPlayers);

        // The lore from createFreecartItem is replaced with lore built from the same values plus
        // any custom lore lines.
        if (freecartItem.hasItemMeta()) {
            boolean garageEnabled = garageHandler.isGarageEnabled();
            List<String> lore = cartHandler.buildCartItemLore(garageEnabled, customLoreLines,
                    displayBlockType, fuelLevel, healthLevel);
            ItemMeta meta = freecartItem.getItemMeta();
            meta.setLore(lore);
            freecartItem.setItemMeta(meta);
        }

        // Each of these blocks fetches the meta, changes it and writes it back. Each change is
        // therefore applied on top of the previous block's result.
        if (customLore != null && !customLore.isEmpty() && freecartItem.hasItemMeta()) {
            ItemMeta meta = freecartItem.getItemMeta();
            NamespacedKey loreKey = new NamespacedKey(plugin, "custom_lore");
            meta.getPersistentDataContainer().set(loreKey,
                    PersistentDataType.STRING, customLore);
            freecartItem.setItemMeta(meta);
        }

        // Upgrades are serialized back to the same "upgrades" key used above, so the item carries
        // the same format as the entity.
        if (upgrades != null && freecartItem.hasItemMeta()) {
            ItemMeta meta = freecartItem.getItemMeta();
            NamespacedKey upgradesKey = new NamespacedKey(plugin, "upgrades");
            meta.getPersistentDataContainer().set(upgradesKey,
                    PersistentDataType.STRING, upgrades.serialize());
            freecartItem.setItemMeta(meta);
        }

        // The model id and optional custom model data travel with the item.
        if (modelName != null && freecartItem.hasItemMeta()) {
            ItemMeta meta = freecartItem.getItemMeta();
            NamespacedKey modelKey = new NamespacedKey(plugin, "cart_model_id");
            meta.getPersistentDataContainer().set(modelKey,
                    PersistentDataType.STRING, modelName);
            if (modelCustomData != null) meta.setCustomModelData(modelCustomData);
            freecartItem.setItemMeta(meta);
        }

        // The stored owner was read before removeOwnership. If no owner was recorded, the cart
        // goes to the player who quit.
        UUID cartOwnerId = storedOwnerId != null ? storedOwnerId : ownerId;
        garageHandler.storeCartInGarage(Bukkit.getOfflinePlayer(cartOwnerId), freecartItem);
    }

    /**
     * Two messages are sent: the text with placeholders, then a button whose click runs a command
     * that includes the cart UUID, so the keep request can be matched to this cart.
     */
    private void sendKeepNotification(Player player, UUID cartId, String cartName, String ownerName) {
        String msg = plugin.getMessage("auto-garage-notify",
                "cart_name", cartName,
                "owner_name", ownerName,
                "seconds", String.valueOf(keepWindowSeconds));
        player.sendMessage(msg);

        // Send clickable keep button
        TextComponent keepButton = new TextComponent(plugin.getMessage("auto-garage-keep-button"));
        keepButton.setClickEvent(new ClickEvent(
                ClickEvent.Action.RUN_COMMAND,
                "/freecart _autogarage_keep " + cartId));
        player.spigot().sendMessage(keepButton);
    }

    /**
     * Only entities in loaded chunks are visited, so carts in unloaded chunks are not found or
     * stored here.
     */
    private List<Minecart> findOwnedCarts(UUID ownerId) {
        List<Minecart> result = new ArrayList<>();
        OwnershipHandler ownershipHandler = plugin.getOwnershipHandler();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Minecart cart)) continue;
                NamespacedKey key = new NamespacedKey(plugin, "freecart");
                if (!cart.getPersistentDataContainer().has(key, VersionUtil.BOOLEAN)) continue;
                UUID cartOwner = ownershipHandler.getOwner(cart.getUniqueId());
                // Writing the comparison this way round means a cart with no recorded owner is
                // skipped, not a null-pointer failure.
                if (ownerId.equals(cartOwner)) {
                    result.add(cart);
                }
            }
        }
        return result;
    }

    /**
     * Authorized players who are offline are dropped. An empty result sends the cart straight to
     * the garage.
     */
    private Set<Player> getOnlineAuthorized(Set<UUID> authorizedPlayers) {
        Set<Player> online = new HashSet<>();
        for (UUID uuid : authorizedPlayers) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                online.add(p);
            }
        }
        return online;
    }

    /** Loads the chunk and returns the cart entity if found, or null. */
    private Minecart findCart(UUID cartId) {
        // Check already-loaded entity first
        Entity e = Bukkit.getEntity(cartId);
        // A cart that is already loaded is returned without touching chunks.
        if (e instanceof Minecart mc) return mc;

        OwnershipHandler ownership = plugin.getOwnershipHandler();
        String worldName = ownership.getCartWorldName(cartId);
        int chunkX = ownership.getCartChunkX(cartId);
        int chunkZ = ownership.getCartChunkZ(cartId);

        // A missing world name, or a chunk X of Integer.MIN_VALUE, means no location is recorded,
        // so no chunk is loaded.
        if (worldName == null || chunkX == Integer.MIN_VALUE) return null;

        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;

        // The plugin ticket keeps the chunk loaded while the cart is removed. The scheduled task
        // releases it on a later tick, after storeCartToGarage has finished.
        world.addPluginChunkTicket(chunkX, chunkZ, plugin);
        Bukkit.getScheduler().runTask(plugin, () ->
                world.removePluginChunkTicket(chunkX, chunkZ, plugin));

        try {
            // The entity is looked up again after the ticket. If that fails, only the recorded
            // chunk is scanned, which loads it through getChunkAt.
            Entity loaded = Bukkit.getEntity(cartId);
            if (loaded instanceof Minecart loadedCart) return loadedCart;
            // Scan the specific chunk only — not the entire world
            for (Entity ent : world.getChunkAt(chunkX, chunkZ).getEntities()) {
                if (ent instanceof Minecart chunkCart && chunkCart.getUniqueId().equals(cartId)) {
                    return chunkCart;
                }
            }

            return null;
        } catch (Exception ex) {
            // Any failure while loading or scanning means the cart is treated as not found, and
            // storeCartToGarage then does nothing.
            return null;
        }
    }

    /** Cancels all pending store tasks and clears the keep-window state. */
    public void cleanup() {
        // Cancelling the pending tasks means no cart is stored after this call. The carts whose
        // windows were still open stay in the world.
        pendingStoreTasks.values().forEach(BukkitTask::cancel);
        pendingStoreTasks.clear();
        notifiedPlayers.clear();
        keptCarts.clear();
    }
}
