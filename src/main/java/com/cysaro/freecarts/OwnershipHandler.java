/*
 * Tracks who owns each minecart, which other players may ride it, its custom name and its last
 * known world and chunk, keeping one CartOwnership record per cart UUID in an in-memory map. Each
 * record is mirrored to two stores: string keys in the minecart entity's PersistentDataContainer,
 * and a YAML file that is rewritten in full from the map after each change. Construction reads the
 * four ownership settings from the plugin config and then preloads the map from the YAML file.
 * Lookups through getOwnership fall back to the entity's container when the map has no record and
 * cache what they find, while the name, world and chunk getters mostly read the map alone.
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.util.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public class OwnershipHandler {
    private final FreeCarts plugin;
    /**
     * Cache keyed by cart entity UUID; it is the only source saveOwnerships serializes, so a
     * record absent here is absent from the next written file.
     */
    private final Map<UUID, CartOwnership> cartOwnerships;
    /**
     * Resolved once against the plugin's data folder; saveOwnerships creates that folder if it is
     * missing.
     */
    private final File ownershipFile;
    
    /**
     * These four settings are filled by loadConfig; the defaults are ownership on, guest riding
     * off, owner notifications on and five carts per player.
     */
    private boolean enableOwnership;
    private boolean allowGuestRiding;
    private boolean notifyOwnerOnUse;
    private int maxCartsPerPlayer;
    
    public OwnershipHandler(FreeCarts plugin) {
        this.plugin = plugin;
        this.cartOwnerships = new HashMap<>();
        this.ownershipFile = new File(plugin.getDataFolder(), "cart-ownership.yml");
        loadConfig();
        // Preloading from the file lets the name, world and chunk queries, which read only the
        // map, answer for carts whose entities are not loaded.
        loadOwnerships();
    }
    
    private void loadConfig() {
        this.enableOwnership = plugin.getConfig().getBoolean("freecarts.ownership.enabled", true);
        this.allowGuestRiding = plugin.getConfig().getBoolean("freecarts.ownership.allow-guest-riding", false);
        this.notifyOwnerOnUse = plugin.getConfig().getBoolean("freecarts.ownership.notify-owner-on-use", true);
        this.maxCartsPerPlayer = plugin.getConfig().getInt("freecarts.ownership.max-carts-per-player", 5);
    }
    
    /**
     * Re-reads only the four settings; the ownership map and the file are left as they are.
     */
    public void reloadConfig() {
        loadConfig();
    }
    
    /**
     * Get the number of carts owned by a player.
     */
    public int getPlayerCartCount(UUID playerId) {
        // Linear scan over the cached records only; a cart whose record was never loaded into the
        // map is not counted.
        int count = 0;
        for (Map.Entry<UUID, CartOwnership> entry : cartOwnerships.entrySet()) {
            if (entry.getValue().ownerId != null && entry.getValue().ownerId.equals(playerId)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Check if a player can own more carts.
     */
    public boolean canOwnMoreCarts(UUID playerId) {
        // Check for bypass permission
        Player player = Bukkit.getPlayer(playerId);
        // Bukkit.getPlayer returns null for offline players, so the bypass permission applies only
        // while the player is online; offline checks fall through to the numeric limit.
        if (player != null && player.hasPermission("freecarts.bypass.cartlimit")) {
            return true;
        }
        
        // A negative limit means unlimited carts allowed
        if (maxCartsPerPlayer < 0) {
            return true;
        }
        
        // With the default limit of 5, a player owning 4 carts gets 4 < 5, true, and one owning 5
        // gets false; a limit of 0 denies every player without the bypass.
        int currentCount = getPlayerCartCount(playerId);
        return currentCount < maxCartsPerPlayer;
    }
    
    public void setOwner(UUID cartId, UUID ownerId) {
        // computeIfAbsent keeps an existing record, so a re-assigned cart keeps its authorized
        // players, name and location; only the owner field is replaced.
        CartOwnership ownership = cartOwnerships.computeIfAbsent(cartId, k -> new CartOwnership());
        ownership.ownerId = ownerId;
        
        // Store world/chunk info for quick lookup
        org.bukkit.entity.Entity cartEntity = Bukkit.getEntity(cartId);
        if (cartEntity != null && cartEntity.getWorld() != null) {
            org.bukkit.Location loc = cartEntity.getLocation();
            ownership.worldName = loc.getWorld().getName();
            // Shifting the block coordinate right by 4 floors it to the 16-block chunk index,
            // negatives included: block X 35 gives chunk 2 and block X -17 gives chunk -2.
            ownership.chunkX = loc.getBlockX() >> 4;
            ownership.chunkZ = loc.getBlockZ() >> 4;
            
            // Load cart name from entity if not already set
            if (ownership.cartName == null && cartEntity instanceof org.bukkit.entity.Minecart minecart) {
                NamespacedKey nameKey = new NamespacedKey(plugin, "cart_name");
                if (minecart.getPersistentDataContainer().has(nameKey, PersistentDataType.STRING)) {
                    ownership.cartName = minecart.getPersistentDataContainer().get(nameKey, PersistentDataType.STRING);
                }
            }
        }
        
        // The entity container is written before the file; if no loaded minecart matches, only the
        // file receives the new owner.
        saveOwnershipToPersistentData(cartId, ownership);
        saveOwnerships();
    }
    
    public UUID getOwner(UUID cartId) {
        CartOwnership ownership = getOwnership(cartId);
        // Goes through getOwnership, so an uncached cart triggers an entity scan and is cached if
        // it carries owner data.
        return ownership != null ? ownership.ownerId : null;
    }
    
    public boolean isOwner(UUID cartId, UUID playerId) {
        UUID ownerId = getOwner(cartId);
        return ownerId != null && ownerId.equals(playerId);
    }
    
    /**
     * Checks run from broadest to narrowest: with ownership disabled or no owner recorded anyone
     * rides; otherwise the owner and authorized players ride, and everyone else depends on
     * allowGuestRiding.
     */
    public boolean canRide(UUID cartId, UUID playerId) {
        if (!enableOwnership) {
            return true;
        }
        
        CartOwnership ownership = getOwnership(cartId);
        if (ownership == null || ownership.ownerId == null) {
            return true;
        }
        
        // If player is the owner
        if (ownership.ownerId.equals(playerId)) {
            return true;
        }
        
        // If player is authorized
        if (ownership.authorizedPlayers != null && ownership.authorizedPlayers.contains(playerId)) {
            return true;
        }
        
        // If guest riding is allowed
        return allowGuestRiding;
    }
    
    public boolean addAuthorizedPlayer(UUID cartId, UUID ownerId, UUID playerId) {
        // Only the current owner may change the list; a false return covers a non-owner, a missing
        // record and a player already listed alike.
        if (!isOwner(cartId, ownerId)) {
            return false;
        }
        
        CartOwnership ownership = getOwnership(cartId);
        if (ownership == null) {
            return false;
        }
        
        // Set semantics make a repeated add return false, and in that case nothing is written to
        // the entity or the file.
        boolean added = ownership.authorizedPlayers.add(playerId);
        if (added) {
            saveOwnershipToPersistentData(cartId, ownership);
            saveOwnerships();
        }
        return added;
    }
    
    public boolean removeAuthorizedPlayer(UUID cartId, UUID ownerId, UUID playerId) {
        if (!isOwner(cartId, ownerId)) {
            return false;
        }
        
        CartOwnership ownership = getOwnership(cartId);
        if (ownership == null) {
            return false;
        }
        
        // Removing a player who is not listed returns false and skips both writes.
        boolean removed = ownership.authorizedPlayers.remove(playerId);
        if (removed) {
            saveOwnershipToPersistentData(cartId, ownership);
            saveOwnerships();
        }
        return removed;
    }
    
    public Set<UUID> getAuthorizedPlayers(UUID cartId) {
        CartOwnership ownership = getOwnership(cartId);
        // Returns a copy, so callers can change the result without touching the stored list; an
        // unknown cart yields an empty set.
        return ownership != null ? new HashSet<>(ownership.authorizedPlayers) : new HashSet<>();
    }
    
    /**
     * Management rights are exactly ownership here; no permission or admin check is consulted.
     */
    public boolean canManage(UUID cartId, UUID playerId) {
        return isOwner(cartId, playerId);
    }
    
    public boolean transferOwnership(UUID cartId, UUID currentOwnerId, UUID newOwnerId) {
        if (!isOwner(cartId, currentOwnerId)) {
            return false;
        }
        
        CartOwnership ownership = getOwnership(cartId);
        if (ownership == null) {
            return false;
        }
        
        ownership.ownerId = newOwnerId;
        // The new owner starts with an empty list, so players the previous owner authorized lose
        // riding rights unless guest riding is on.
        ownership.authorizedPlayers.clear(); // Clear authorized players on transfer
        saveOwnershipToPersistentData(cartId, ownership);
        saveOwnerships();
        return true;
    }
    
    /**
     * Unlike adminRemoveOwnership, this drops the whole record, so the cart's name and location
     * also vanish from the file on the next save.
     */
    public void removeOwnership(UUID cartId) {
        cartOwnerships.remove(cartId);
        // An empty record clears the owner and authorized players stored on the entity as well.
        saveOwnershipToPersistentData(cartId, new CartOwnership());
        saveOwnerships();
    }
    
    /**
     * Only non-null results are cached, so a cart without owner data on its entity is scanned for
     * again on every call.
     */
    private CartOwnership getOwnership(UUID cartId) {
        // Get from cache
        if (cartOwnerships.containsKey(cartId)) {
            return cartOwnerships.get(cartId);
        }
        
        // Try to load from persistent data
        CartOwnership ownership = loadOwnershipFromPersistentData(cartId);
        if (ownership != null) {
            cartOwnerships.put(cartId, ownership);
        }
        return ownership;
    }
    
    /**
     * Scans every entity in every world for the minecart with this UUID, so the cost grows with
     * the number of loaded entities. Returns null when no such minecart is found, when it has no
     * owner key, or when the stored owner is not a valid UUID.
     */
    private CartOwnership loadOwnershipFromPersistentData(UUID cartId) {
        // Find cart entity by UUID
        for (World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (entity instanceof Minecart && entity.getUniqueId().equals(cartId)) {
                    Minecart cart = (Minecart) entity;
                    NamespacedKey ownerKey = new NamespacedKey(plugin, "owner");
                    NamespacedKey authorizedKey = new NamespacedKey(plugin, "authorized");
                    
                    // Check if ownership data exists
                    if (cart.getPersistentDataContainer().has(ownerKey, PersistentDataType.STRING)) {
                        CartOwnership ownership = new CartOwnership();
                        String ownerString = cart.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                        // An empty owner string leaves ownerId null yet still yields a record,
                        // which canRide then treats as unowned.
                        if (ownerString != null && !ownerString.isEmpty()) {
                            try {
                                ownership.ownerId = UUID.fromString(ownerString);
                            } catch (IllegalArgumentException e) {
                                plugin.getLogger().warning("Invalid owner UUID in cart data: " + ownerString);
                                // A malformed owner rejects the whole record, authorized list
                                // included, and nothing is cached for the cart.
                                return null;
                            }
                        }
                        
                        // Load authorized players
                        String authorizedString = cart.getPersistentDataContainer().get(authorizedKey, PersistentDataType.STRING);
                        if (authorizedString != null && !authorizedString.isEmpty()) {
                            // The string is the comma-joined form written by
                            // saveOwnershipToPersistentData; each piece is trimmed so spaces
                            // around commas are tolerated, and bad pieces are skipped with a
                            // warning rather than failing the record.
                            String[] authorizedArray = authorizedString.split(",");
                            for (String uuidString : authorizedArray) {
                                try {
                                    ownership.authorizedPlayers.add(UUID.fromString(uuidString.trim()));
                                } catch (IllegalArgumentException e) {
                                    // Skip invalid UUIDs in the authorized list
                                    plugin.getLogger().warning("Invalid authorized player UUID: " + uuidString);
                                }
                            }
                        }
                        
                        return ownership;
                    }
                    // Reached when the matching minecart lacks the owner key; the break ends the
                    // scan of this world only, and the outer loop goes through the remaining
                    // worlds before null is returned.
                    break;
                }
            }
        }
        return null;
    }
    
    /**
     * Writes the record onto the matching loaded minecart, and does nothing when none matches.
     * Absent values remove their keys instead of storing empty strings, which keeps the loader's
     * has() checks meaningful.
     */
    private void saveOwnershipToPersistentData(UUID cartId, CartOwnership ownership) {
        // Find cart entity by UUID
        for (World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (entity instanceof Minecart && entity.getUniqueId().equals(cartId)) {
                    Minecart cart = (Minecart) entity;
                    
                    NamespacedKey ownerKey = new NamespacedKey(plugin, "owner");
                    NamespacedKey authorizedKey = new NamespacedKey(plugin, "authorized");
                    
                    // Save owner
                    if (ownership.ownerId != null) {
                        cart.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, ownership.ownerId.toString());
                    } else {
                        cart.getPersistentDataContainer().remove(ownerKey);
                    }
                    
                    // Save authorized players
                    if (!ownership.authorizedPlayers.isEmpty()) {
                        // Two authorized players produce "uuidA,uuidB", the form the loader splits
                        // on commas.
                        String authorizedString = String.join(",", 
                            ownership.authorizedPlayers.stream()
                                .map(UUID::toString)
                                .toArray(String[]::new));
                        cart.getPersistentDataContainer().set(authorizedKey, PersistentDataType.STRING, authorizedString);
                    } else {
                        // Remove authorized data if no players are authorized
                        cart.getPersistentDataContainer().remove(authorizedKey);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * A missing file means nothing was saved, and the map stays empty.
     */
    private void loadOwnerships() {
        if (!ownershipFile.exists()) {
            return;
        }
        
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(ownershipFile);
            
            // Top-level keys are cart UUIDs; a key or owner value that is not a valid UUID throws
            // inside the per-cart try, so that cart is skipped with a warning and the rest still
            // load.
            for (String cartIdString : config.getKeys(false)) {
                try {
                    UUID cartId = UUID.fromString(cartIdString);
                    CartOwnership ownership = new CartOwnership();
                    
                    // Load owner
                    String ownerString = config.getString(cartIdString + ".owner");
                    if (ownerString != null && !ownerString.isEmpty()) {
                        ownership.ownerId = UUID.fromString(ownerString);
                    }
                    
                    // Load authorized players
                    List<String> authorizedList = config.getStringList(cartIdString + ".authorized");
                    for (String uuidString : authorizedList) {
                        try {
                            ownership.authorizedPlayers.add(UUID.fromString(uuidString));
                        } catch (IllegalArgumentException e) {
                            // Skip invalid UUIDs in the authorized list
                            plugin.getLogger().warning("Invalid authorized player UUID: " + uuidString);
                        }
                    }
                    
                    // Load cart name
                    String cartName = config.getString(cartIdString + ".name");
                    if (cartName != null && !cartName.isEmpty()) {
                        ownership.cartName = cartName;
                    }
                    
                    // Load world/chunk info for quick lookup
                    String worldName = config.getString(cartIdString + ".world");
                    if (worldName != null && !worldName.isEmpty()) {
                        ownership.worldName = worldName;
                    }
                    
                    // Both coordinates are read only when chunkX exists, matching saveOwnerships,
                    // which writes them as a pair; missing values fall back to the
                    // Integer.MIN_VALUE unknown marker.
                    if (config.contains(cartIdString + ".chunkX")) {
                        ownership.chunkX = config.getInt(cartIdString + ".chunkX", Integer.MIN_VALUE);
                        ownership.chunkZ = config.getInt(cartIdString + ".chunkZ", Integer.MIN_VALUE);
                    }
                    
                    cartOwnerships.put(cartId, ownership);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid cart UUID in ownership file: " + cartIdString);
                }
            }
            
        } catch (Exception e) {
            // Any other failure stops loading at that point; records already put into the map are
            // kept.
            plugin.getLogger().severe("Failed to load cart ownerships: " + e.getMessage());
        }
    }
    
    // Package-private helper
    CartOwnership getOrCreateOwnership(UUID cartId) {
        // Creates an empty record in the map without touching the entity or the file; it reaches
        // the file only on a later saveOwnerships.
        return cartOwnerships.computeIfAbsent(cartId, k -> new CartOwnership());
    }
    
    /**
     * Get a cart UUID by its custom name.
     * Returns null if no cart has that name.
     */
    public UUID getCartIdByName(String name) {
        if (name == null) return null;
        // Case-insensitive, and with several matches the first in HashMap iteration order wins,
        // which is unspecified. Unnamed carts never match, because equalsIgnoreCase returns false
        // for null.
        for (Map.Entry<UUID, CartOwnership> entry : cartOwnerships.entrySet()) {
            if (name.equalsIgnoreCase(entry.getValue().cartName)) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Get all cart names.
     */
    public Map<UUID, String> getAllCartNames() {
        // Reads only the map and returns an unmodifiable snapshot that later renames do not
        // change.
        Map<UUID, String> result = new HashMap<>();
        for (Map.Entry<UUID, CartOwnership> entry : cartOwnerships.entrySet()) {
            if (entry.getValue().cartName != null && !entry.getValue().cartName.isEmpty()) {
                result.put(entry.getKey(), entry.getValue().cartName);
            }
        }
        return Collections.unmodifiableMap(result);
    }
    
    /**
     * Get the world name for a cart by its UUID.
     * Returns null if the cart is not tracked.
     */
    public String getCartWorldName(UUID cartId) {
        // Map only, with no entity scan, so this answers for unloaded carts whose records came
        // from the file.
        CartOwnership ownership = cartOwnerships.get(cartId);
        return (ownership != null) ? ownership.worldName : null;
    }
    
    /**
     * Update the world/chunk info for a cart when it moves.
     */
    public void updateCartWorld(UUID cartId, org.bukkit.Location location) {
        CartOwnership ownership = cartOwnerships.get(cartId);
        // Ignored for carts with no record, so movement alone never creates one; each accepted
        // call rewrites the whole YAML file.
        if (ownership != null && location != null && location.getWorld() != null) {
            ownership.worldName = location.getWorld().getName();
            ownership.chunkX = location.getBlockX() >> 4;
            ownership.chunkZ = location.getBlockZ() >> 4;
            saveOwnerships();
        }
    }
    
    /**
     * Get the chunk X coordinate of a cart's last known location.
     * Returns Integer.MIN_VALUE if unknown.
     */
    public int getCartChunkX(UUID cartId) {
        CartOwnership ownership = cartOwnerships.get(cartId);
        // Integer.MIN_VALUE is the shared unknown value both for untracked carts and for records
        // whose location was never recorded.
        return (ownership != null) ? ownership.chunkX : Integer.MIN_VALUE;
    }
    
    /**
     * Get the chunk Z coordinate of a cart's last known location.
     * Returns Integer.MIN_VALUE if unknown.
     */
    public int getCartChunkZ(UUID cartId) {
        CartOwnership ownership = cartOwnerships.get(cartId);
        return (ownership != null) ? ownership.chunkZ : Integer.MIN_VALUE;
    }

    
    /**
     * Builds a fresh configuration from the whole map and overwrites the file, so entries removed
     * from the map disappear from disk. A record with no owner, name, location or authorized
     * players writes no keys and is therefore absent from the file.
     */
    void saveOwnerships() {
        try {
            YamlConfiguration config = new YamlConfiguration();
            
            for (Map.Entry<UUID, CartOwnership> entry : cartOwnerships.entrySet()) {
                String cartIdString = entry.getKey().toString();
                CartOwnership ownership = entry.getValue();
                
                if (ownership.ownerId != null) {
                    config.set(cartIdString + ".owner", ownership.ownerId.toString());
                }
                
                // Save cart name if set
                if (ownership.cartName != null && !ownership.cartName.isEmpty()) {
                    config.set(cartIdString + ".name", ownership.cartName);
                }
                
                // Save world/chunk info for quick lookup
                if (ownership.worldName != null && !ownership.worldName.isEmpty()) {
                    config.set(cartIdString + ".world", ownership.worldName);
                }
                
                // Only chunkX is tested as the marker; chunkZ is written with it because every
                // path in this class sets the two together.
                if (ownership.chunkX != Integer.MIN_VALUE) {
                    config.set(cartIdString + ".chunkX", ownership.chunkX);
                    config.set(cartIdString + ".chunkZ", ownership.chunkZ);
                }
                
                if (!ownership.authorizedPlayers.isEmpty()) {
                    // Stored as a YAML string list, unlike the comma-joined string used on the
                    // entity.
                    List<String> authorizedList = ownership.authorizedPlayers.stream()
                            .map(UUID::toString)
                            .toList();
                    config.set(cartIdString + ".authorized", authorizedList);
                }
            }
            
            if (!ownershipFile.getParentFile().exists()) {
                ownershipFile.getParentFile().mkdirs();
            }
            
            config.save(ownershipFile);
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save cart ownerships: " + e.getMessage());
        }
    }
    
    /**
     * Prefers the online player's name, then the offline player record; the fallback is the first
     * eight characters of the UUID plus "...", for example "123e4567...".
     */
    public String getPlayerName(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            return player.getName();
        }
        
        try {
            return Bukkit.getOfflinePlayer(playerId).getName();
        } catch (Exception e) {
            return playerId.toString().substring(0, 8) + "...";
        }
    }
    
    public void notifyOwnerOnUse(UUID cartId, UUID userId) {
        // Both the notification setting and ownership itself must be enabled.
        if (!notifyOwnerOnUse || !enableOwnership) {
            return;
        }
        
        UUID ownerId = getOwner(cartId);
        if (ownerId == null || ownerId.equals(userId)) {
            return; // No owner or user is owner
        }
        
        Player owner = Bukkit.getPlayer(ownerId);
        // Only an online owner is told; nothing is queued for an offline owner.
        if (owner != null && owner.isOnline()) {
            Player user = Bukkit.getPlayer(userId);
            String userName = user != null ? user.getName() : getPlayerName(userId);
            
            // Uses the "owner-notification" message with the user's name as the value of the
            // "player" placeholder.
            String message = plugin.getMessage("owner-notification", "player", userName);
            owner.sendMessage(message);
        }
    }
    
    public boolean isOwnershipEnabled() {
        return enableOwnership;
    }
    
    /**
     * Mutable per-cart record shared by the map, the entity-container writer and the YAML writer;
     * authorizedPlayers is set non-null by the constructor and never reassigned in this class.
     */
    static class CartOwnership {
        UUID ownerId;
        Set<UUID> authorizedPlayers;
        String cartName; // Custom name for the cart
        // Cached world/chunk info for quick lookup without entity loading
        String worldName;
        /**
         * Integer.MIN_VALUE marks an unknown chunk, and saveOwnerships skips writing the
         * coordinates while chunkX holds it.
         */
        int chunkX = Integer.MIN_VALUE;
        int chunkZ = Integer.MIN_VALUE;
        
        CartOwnership() {
            this.authorizedPlayers = new HashSet<>();
        }
    }
    
    // Admin methods
    public boolean adminTakeOwnership(UUID cartId, UUID newOwnerId) {
        // Admin path with no ownership check; a record is created if none exists, and any previous
        // authorized players are cleared.
        CartOwnership ownership = cartOwnerships.computeIfAbsent(cartId, k -> new CartOwnership());
        ownership.ownerId = newOwnerId;
        ownership.authorizedPlayers.clear();
        saveOwnershipToPersistentData(cartId, ownership);
        saveOwnerships();
        return true;
    }
    
    public boolean adminRemoveOwnership(UUID cartId) {
        // Reads the map only, so an uncached cart returns false even if its entity carries owner
        // data. The record keeps its name and location; only owner and list are cleared, and the
        // null owner removes the key from the entity.
        CartOwnership ownership = cartOwnerships.get(cartId);
        if (ownership != null) {
            ownership.ownerId = null;
            ownership.authorizedPlayers.clear();
            saveOwnershipToPersistentData(cartId, ownership);
            saveOwnerships();
            return true;
        }
        return false;
    }
    
    /**
     * An owner with two authorized players yields "Owner: <name> (+2 authorized)", and a cart with
     * no record or no owner yields "No owner".
     */
    public String getOwnershipInfo(UUID cartId) {
        CartOwnership ownership = getOwnership(cartId);
        if (ownership == null || ownership.ownerId == null) {
            return "No owner";
        }
        
        String ownerName = getPlayerName(ownership.ownerId);
        if (ownership.authorizedPlayers.isEmpty()) {
            return "Owner: " + ownerName;
        }
        
        return "Owner: " + ownerName + " (+" + ownership.authorizedPlayers.size() + " authorized)";
    }
    
    /**
     * Set a custom name for a cart.
     * Only the owner can rename their cart.
     * @param cartId The cart's UUID
     * @param ownerId The player attempting to set the name
     * @param name The new name for the cart
     * @return true if successful, false if the player doesn't own the cart, the rename feature
     *         is locked, or the name is too long
     */
    public boolean setCartName(UUID cartId, UUID ownerId, String name) {
        // Ownership is checked first, so a non-owner never receives the locked-feature message.
        if (!isOwner(cartId, ownerId)) {
            return false;
        }
        
        // Check garage feature - only if upgrades enabled
        org.bukkit.entity.Player player = Bukkit.getPlayer(ownerId);
        // The rename gate applies only when the owner is online and both handlers exist with
        // upgrades enabled; otherwise the rename goes straight to the length check.
        if (player != null && plugin.getGarageHandler() != null && 
            plugin.getGarageHandler().getUpgradeHandler() != null &&
            plugin.getGarageHandler().getUpgradeHandler().isUpgradesEnabled()) {
            if (!plugin.getGarageHandler().getUpgradeHandler().hasFeatureUnlocked(ownerId, 
                com.cysaro.freecarts.GarageUpgradeHandler.GarageFeature.RENAME)) {
                player.sendMessage(plugin.getMessage("garage-feature-locked-rename"));
                return false;
            }
        }
        
        // Validate name length
        if (name.length() > 32) {
            // A name of exactly 32 characters is accepted; 33 or more returns false without a
            // message.
            return false;
        }
        
        // The map record is updated even if no loaded entity is found, so the name still reaches
        // the file.
        CartOwnership ownership = cartOwnerships.computeIfAbsent(cartId, k -> new CartOwnership());
        ownership.cartName = name;
        
        // Also update the entity's PersistentDataContainer
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (entity instanceof org.bukkit.entity.Minecart && entity.getUniqueId().equals(cartId)) {
                    org.bukkit.entity.Minecart cart = (org.bukkit.entity.Minecart) entity;
                    NamespacedKey nameKey = new NamespacedKey(plugin, "cart_name");
                    cart.getPersistentDataContainer().set(nameKey, PersistentDataType.STRING, name);
                    // Also update world/chunk info
                    org.bukkit.Location loc = cart.getLocation();
                    ownership.worldName = loc.getWorld().getName();
                    ownership.chunkX = loc.getBlockX() >> 4;
                    ownership.chunkZ = loc.getBlockZ() >> 4;
                    // The break ends this world's loop only; later worlds are still scanned.
                    break;
                }
            }
        }
        
        saveOwnerships();
        return true;
    }
    
    /**
     * Get the custom name of a cart, or null if not set.
     */
    public String getCartName(UUID cartId) {
        // The map takes precedence; the entity container is consulted only when the record is
        // missing or has no name.
        CartOwnership ownership = cartOwnerships.get(cartId);
        if (ownership != null && ownership.cartName != null) {
            return ownership.cartName;
        }
        // Check the entity's PersistentDataContainer
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (entity instanceof org.bukkit.entity.Minecart && entity.getUniqueId().equals(cartId)) {
                    org.bukkit.entity.Minecart cart = (org.bukkit.entity.Minecart) entity;
                    NamespacedKey nameKey = new NamespacedKey(plugin, "cart_name");
                    if (cart.getPersistentDataContainer().has(nameKey, PersistentDataType.STRING)) {
                        String name = cart.getPersistentDataContainer().get(nameKey, PersistentDataType.STRING);
                        // A name found on the entity is cached only into an existing record; no
                        // record is created for an untracked cart.
                        if (ownership != null) {
                            ownership.cartName = name;
                        }
                        return name;
                    }
                    break;
                }
            }
        }
        return null;
    }
    
    /**
     * A record survives only if its UUID belongs to a minecart among the entities
     * world.getEntities returns at call time that carries the freecart flag of type
     * VersionUtil.BOOLEAN; every other record is removed.
     */
    public int cleanupOrphanedOwnerships() {
        Set<UUID> existingCarts = new HashSet<>();
        
        for (World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (entity instanceof Minecart) {
                    NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
                    if (entity.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN)) {
                        existingCarts.add(entity.getUniqueId());
                    }
                }
            }
        }
        
        // Removing through the iterator avoids a ConcurrentModificationException while traversing
        // the HashMap.
        Iterator<Map.Entry<UUID, CartOwnership>> iterator = cartOwnerships.entrySet().iterator();
        int removedCount = 0;
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, CartOwnership> entry = iterator.next();
            if (!existingCarts.contains(entry.getKey())) {
                iterator.remove();
                removedCount++;
            }
        }
        
        // The file is rewritten only when something was removed, and the return value is the
        // number of dropped records.
        if (removedCount > 0) {
            saveOwnerships();
        }
        
        return removedCount;
    }

    /**
     * Saves before clearing so the file holds the final state; afterwards the map is empty and
     * getOwnership falls back to entity scans.
     */
    public void cleanup() {
        saveOwnerships();
        cartOwnerships.clear();
    }
}
