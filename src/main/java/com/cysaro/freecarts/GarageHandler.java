/*
 * Keeps each player's garage of stored cart items, shows it as a chest GUI, spawns a cart when a
 * stored item is clicked, sells further slots, and offers a finder menu that lists every garage.
 * Every read and write goes through a router that picks either per-player YAML files under
 * garage/playerdata or SQL tables, based on the configured storage type and whether the database
 * is on. Opening a garage records the viewer in openGarages, openMenuType and garageViewers; the
 * click handler reads these to route clicks, and the close handler clears them. With SQL storage
 * an asynchronous timer polls each viewed garage every second and patches open GUIs on the main
 * thread.
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.util.CustomItemUtil;
import com.cysaro.freecarts.util.GeyserUtil;
import com.cysaro.freecarts.util.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class GarageHandler implements Listener {
    private final FreeCarts plugin;
    private final Economy economy;
    private final DatabaseManager databaseManager;
    /**
     * Filled by openGarage and cleared by onInventoryClose. It is a synchronized map because the
     * asynchronous sync task iterates it, which that task does inside a synchronized block on the
     * map, as iteration of such a wrapper requires.
     */
    private final Map<UUID, UUID> openGarages; // Player UUID -> Garage Owner UUID
    /**
     * Keyed by 1-based slot number. Only keys 2 through maxGarageSlots can be present, so slot 1
     * never has a requirement, and handleSlotUnlock refuses any slot that has no entry.
     */
    private Map<Integer, SlotUnlockRequirement> slotRequirements;
    /**
     * Entries have the form "ownerUUID-slotIndex" with a 0-based slot. A key stays present from
     * the moment a click claims a slot until the spawn task scheduled for it has run.
     */
    private final Set<String> cartSpawnLocks; // Prevents duplicate spawns (thread-safe via synchronized)
    /**
     * The reverse of openGarages. The click handler uses it to blank a slot in every open view of
     * the same garage right after a cart leaves it.
     */
    private final Map<UUID, Set<UUID>> garageViewers; // Garage Owner UUID -> Set of Player UUIDs viewing it
    private BukkitTask garageSyncTask;
    /**
     * Uses the same "ownerUUID-slotIndex" key format as cartSpawnLocks. Each value is the
     * System.currentTimeMillis() of the last click that emptied that slot under SQL storage.
     */
    private final Map<String, Long> lastGarageCheck; // Track last check per garage-owner-slot combination

    private boolean garageEnabled;
    /**
     * Set to 18 by loadConfig. It bounds the requirement keys that are read, the permission scan
     * in getMaxAllowedSlots, the value returned for offline owners and the last restricted pane
     * drawn.
     */
    private int maxGarageSlots;
    private StorageType storageType;
    private GarageUpgradeHandler upgradeHandler;
    private boolean garageFinderEnabled;
    /**
     * Holds "garage" or "finder". Garage clicks are handled only when this says "garage" and
     * openGarages also has an entry, and the value is removed on every inventory close.
     */
    private final Map<UUID, String> openMenuType; // Player UUID -> menu type (garage/finder)

    public enum StorageType {
        YAML, SQL
    }

    /**
     * Order matters here. loadConfig runs first so garageEnabled and storageType are known for the
     * SQL check, and that check may switch the garage off, which also keeps the sync task from
     * starting. The finder flag is read only in this constructor, so reloadConfig does not change
     * it.
     */
    public GarageHandler(FreeCarts plugin, Economy economy, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.economy = economy;
        this.databaseManager = databaseManager;
        this.openGarages = Collections.synchronizedMap(new HashMap<>());
        this.slotRequirements = new HashMap<>();
        this.cartSpawnLocks = new HashSet<>();
        this.garageViewers = new HashMap<>();
        this.openMenuType = new HashMap<>();
        loadConfig();

        // Check if SQL storage requires database to be loaded
        if (garageEnabled && storageType == StorageType.SQL && !databaseManager.isEnabled()) {
            plugin.getLogger().severe("Garage is configured to use SQL, but database is disabled in config!");
            plugin.getLogger().severe("Either enable database or change storage-type to 'yaml'");
            garageEnabled = false;
        }

        this.lastGarageCheck = new HashMap<>();

        // Only start sync task if storage is SQL
        if (garageEnabled && storageType == StorageType.SQL && databaseManager.isEnabled()) {
            startGarageSyncTask();
        }

        // Initialize upgrade handler
        this.upgradeHandler = new GarageUpgradeHandler(plugin, economy, databaseManager);

        // Check if garage finder is enabled
        this.garageFinderEnabled = plugin.getConfig().getBoolean("freecarts.garage.finder.enabled", true);
    }

    /**
     * freecarts.garage.enabled defaults to false and freecarts.database.storage-type defaults to
     * "yaml"; slot requirements come from their own file.
     */
    private void loadConfig() {
        garageEnabled = plugin.getConfig().getBoolean("freecarts.garage.enabled", false);
        maxGarageSlots = 18; // Fixed slot limit

        String storageTypeStr = plugin.getConfig().getString("freecarts.database.storage-type", "yaml");
        // The value is upper-cased before lookup, so "sql", "Sql" and "SQL" all select SQL. Any
        // other text makes valueOf throw IllegalArgumentException, which leaves the constructor or
        // reloadConfig without finishing.
        storageType = StorageType.valueOf(storageTypeStr.toUpperCase());

        // Load slot requirements from dedicated config
        loadSlotRequirements();
    }

    /**
     * Rebuilds slotRequirements from garage/garage-slots.yml. Clearing first means a slot removed
     * from the file also loses its requirement on reload.
     */
    private void loadSlotRequirements() {
        slotRequirements.clear();

        File slotsFile = new File(plugin.getDataFolder(), "garage/garage-slots.yml");
        if (!slotsFile.exists()) {
            // Copies the bundled default only when no file exists, so edits already on disk are
            // kept (the replace flag is false).
            plugin.saveResource("garage/garage-slots.yml", false);
        }

        YamlConfiguration slotsConfig = YamlConfiguration.loadConfiguration(slotsFile);

        // Load requirements for each slot (starting from slot 2, since slot 1 is free)
        for (int slot = 2; slot <= maxGarageSlots; slot++) {
            String path = "slot-unlock.slot-" + slot;
            if (slotsConfig.contains(path)) {
                String materialName = slotsConfig.getString(path + ".material", "");
                int amount = slotsConfig.getInt(path + ".amount", 0);
                double cost = slotsConfig.getDouble(path + ".cost", 0.0);

                Material material = null;
                // An empty name or "none" (in any case) leaves material null, meaning no item is
                // asked for. An unknown name logs a warning and also leaves it null, so that slot
                // then costs money only.
                if (materialName != null && !materialName.isEmpty() && !materialName.equalsIgnoreCase("none")) {
                    try {
                        material = Material.valueOf(materialName.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid material for slot " + slot + ": " + materialName);
                    }
                }

                // Load custom item criteria
                int cmdInt = slotsConfig.getInt(path + ".custom-model-data", CustomItemUtil.CMD_NONE);
                String cmdString = slotsConfig.getString(path + ".custom-model-data-string", null);
                String customName = slotsConfig.getString(path + ".custom-name", null);

                // Convert 0 to -1 (no requirement)
                if (cmdInt == 0) {
                    // For example, custom-model-data: 0 in the file is stored as CMD_NONE, the
                    // same as leaving the key out.
                    cmdInt = CustomItemUtil.CMD_NONE;
                }

                slotRequirements.put(slot, new SlotUnlockRequirement(material, amount, cost, cmdInt, cmdString, customName));
            }
        }
    }

    /**
     * The old timer is cancelled before loadConfig, so at most one sync task runs after a reload.
     * A new one starts only if the reloaded values still call for SQL and the database is on.
     */
    public void reloadConfig() {
        // Cancel old sync task
        if (garageSyncTask != null) {
            garageSyncTask.cancel();
            garageSyncTask = null;
        }

        // Reload config values
        loadConfig();

        // Restart sync task if enabled and SQL
        if (garageEnabled && storageType == StorageType.SQL && databaseManager.isEnabled()) {
            startGarageSyncTask();
        }

        // Reload upgrade handler config
        if (upgradeHandler != null) {
            upgradeHandler.reloadConfig();
        }
    }

    public boolean isGarageEnabled() {
        return garageEnabled;
    }

    /**
     * Runs off the main thread with a first delay and period of 20 ticks. Each run groups viewers
     * by garage owner, so a garage watched by three players is queried once. The result is then
     * handed to a main-thread task because inventories are changed there.
     */
    private void startGarageSyncTask() {
        // Run garage sync every second (20 ticks)
        garageSyncTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Get snapshot of currently viewed garages
            Map<UUID, Set<UUID>> currentViewers = new HashMap<>();
            // The snapshot is built under the map's lock. The database query below runs on the
            // copy, so the lock is not held during I/O.
            synchronized (openGarages) {
                for (Map.Entry<UUID, UUID> entry : openGarages.entrySet()) {
                    UUID viewerId = entry.getKey();
                    UUID garageOwner = entry.getValue();
                    currentViewers.computeIfAbsent(garageOwner, k -> new HashSet<>()).add(viewerId);
                }
            }

            // For each garage being viewed, make ONE query to check current state
            for (Map.Entry<UUID, Set<UUID>> entry : currentViewers.entrySet()) {
                UUID garageOwner = entry.getKey();
                Set<UUID> viewers = entry.getValue();

                // Quick query: get all carts for this garage
                List<GarageCart> currentCarts = getGarageCartsSQL(garageOwner);
                Set<Integer> currentSlots = new HashSet<>();
                for (GarageCart cart : currentCarts) {
                    currentSlots.add(cart.slotIndex);
                }

                // Schedule inventory update on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The viewer set and the slot set are captured by the lambda. A viewer who
                    // logged out, or who switched to a view whose title lacks "Garage", is
                    // skipped.
                    for (UUID viewerId : viewers) {
                        Player viewer = Bukkit.getPlayer(viewerId);
                        if (viewer != null && viewer.isOnline()) {
                            // Garage views are recognised only by the text "Garage" in the title.
                            // A garage title message without that word is therefore neither
                            // refreshed here nor cleaned up in onInventoryClose.
                            String title = viewer.getOpenInventory().getTitle();
                            if (title.contains("Garage")) {
                                updateGarageInventory(viewer, garageOwner, currentSlots);
                            }
                        }
                    }
                });
            }
        }, 20L, 20L); // 1 second
    }

    /**
     * Reconciles one viewer's open GUI with the occupied slots read from SQL. Only slots below
     * both the unlocked count and the control row are examined. A slot that lost its cart is
     * blanked, and a slot that shows empty but has a cart again is refilled.
     */
    private void updateGarageInventory(Player viewer, UUID garageOwner, Set<Integer> existingSlots) {
        Inventory inv = viewer.getOpenInventory().getTopInventory();
        int unlockedSlots = getUnlockedSlots(garageOwner);
        // For example, in a 27-slot GUI the limit is 18, so slots 18 to 26 (the border and
        // buttons) are never touched.
        int guiSlotLimit = inv.getSize() - 9; // Don't touch control rows

        // Check each slot
        for (int i = 0; i < unlockedSlots && i < guiSlotLimit; i++) {
            ItemStack current = inv.getItem(i);

            // If slot no longer has a cart but inventory shows one, it was spawned
            if (!existingSlots.contains(i)) {
                if (current != null) {
                    // Only items carrying the freecart tag are blanked, so locked, restricted and
                    // no-access panes in unoccupied slots stay as they are.
                    NamespacedKey key = new NamespacedKey(plugin, "freecart");
                    if (current.hasItemMeta() && current.getItemMeta().getPersistentDataContainer().has(key, VersionUtil.BOOLEAN)) {
                        ItemStack empty = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
                        ItemMeta meta = empty.getItemMeta();
                        meta.setDisplayName(plugin.getMessage("garage-empty-slot"));
                        empty.setItemMeta(meta);
                        inv.setItem(i, empty);
                        // The notification is limited per viewer: the metadata flag blocks repeats
                        // and is removed 60 ticks (three seconds) later.
                        if (!viewer.hasMetadata("garage_update_notified")) {
                            viewer.sendMessage(plugin.getMessage("garage-cart-spawned-somewhere"));
                            viewer.setMetadata("garage_update_notified", new FixedMetadataValue(plugin, true));
                            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                viewer.removeMetadata("garage_update_notified", plugin);
                            }, 60L);
                        }
                    }
                }
            }

            // If slot had a cart and it still has it, re-show it with proper access control
            if (existingSlots.contains(i)) {
                // Check if this slot currently shows an empty slot and needs the cart back
                if (current == null || current.getType() == Material.LIGHT_GRAY_STAINED_GLASS_PANE) {
                    // Need to restore the cart
                    List<GarageCart> carts = getGarageCartsSQL(garageOwner);
                    // The stored rows are read again on the main thread for this slot. If the row
                    // has gone since the asynchronous read, nothing is restored.
                    GarageCart cartToRestore = null;
                    for (GarageCart cart : carts) {
                        if (cart.slotIndex == i) {
                            cartToRestore = cart;
                            break;
                        }
                    }

                    if (cartToRestore != null) {
                        // A row whose YAML cannot be rebuilt yields null, and the slot is left as
                        // it is.
                        ItemStack cartItem = deserializeCartItem(cartToRestore.cartData);
                        if (cartItem != null) {
                            // Check if viewer CAN ACCESS this cart using owner/authorized fields
                            boolean canAccess = viewer.getUniqueId().equals(garageOwner) || viewer.hasPermission("freecarts.admin");

                            // If cart has owner fields, check those
                            if (!canAccess && cartItem.hasItemMeta()) {
                                ItemMeta meta = cartItem.getItemMeta();
                                org.bukkit.NamespacedKey ownerKey = new org.bukkit.NamespacedKey(plugin, "owner");
                                org.bukkit.NamespacedKey authorizedKey = new org.bukkit.NamespacedKey(plugin, "authorized");

                                // Beyond owner and admin, access comes from the item's own tags.
                                // The owner string must equal the viewer's UUID, and the
                                // authorized string is searched for that UUID as a substring. The
                                // authorized tag is consulted only when the owner tag is present.
                                if (meta.getPersistentDataContainer().has(ownerKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                                    String ownerUUID = meta.getPersistentDataContainer().get(ownerKey, org.bukkit.persistence.PersistentDataType.STRING);
                                    if (ownerUUID != null && ownerUUID.equals(viewer.getUniqueId().toString())) {
                                        canAccess = true;
                                    }

                                    // Check authorized list
                                    if (!canAccess && meta.getPersistentDataContainer().has(authorizedKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                                        String authorized = meta.getPersistentDataContainer().get(authorizedKey, org.bukkit.persistence.PersistentDataType.STRING);
                                        if (authorized != null && authorized.contains(viewer.getUniqueId().toString())) {
                                            canAccess = true;
                                        }
                                    }
                                }
                            }

                            // Viewers without access see a barrier instead of the cart. Barriers
                            // carry no freecart tag, so clicking one spawns nothing.
                            if (canAccess) {
                                inv.setItem(i, cartItem);
                            } else {
                                ItemStack noAccess = new ItemStack(Material.BARRIER);
                                ItemMeta meta = noAccess.getItemMeta();
                                meta.setDisplayName(plugin.getMessage("garage-no-access"));
                                meta.setLore(Arrays.asList(
                                        plugin.getMessage("garage-no-permission1"),
                                        plugin.getMessage("garage-no-permission2")
                                ));
                                noAccess.setItemMeta(meta);
                                inv.setItem(i, noAccess);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the garage is off or full, and true once the item has been handed to
     * storage. The capacity used is the owner's unlocked count, not the permission limit.
     */
    public boolean storeCartInGarage(OfflinePlayer player, ItemStack cartItem) {
        if (!garageEnabled) return false;

        UUID playerId = player.getUniqueId();
        int unlockedSlots = getUnlockedSlots(playerId);

        // Get current carts
        List<GarageCart> carts = getGarageCarts(playerId);

        // Check if garage is full based on unlocked slots
        if (carts.size() >= unlockedSlots) {
            if (player.isOnline()) {
                ((Player) player).sendMessage(plugin.getMessage("garage-full",
                        "current", String.valueOf(carts.size()),
                        "max", String.valueOf(unlockedSlots)));
            }
            return false;
        }

        // Find first empty slot (prefer lowest numbered slot)
        Set<Integer> usedSlots = new HashSet<>();
        for (GarageCart cart : carts) {
            usedSlots.add(cart.slotIndex);
        }

        // Picks the lowest unused index below the unlocked count. For example, with 3 unlocked
        // slots, carts in 0 and 2 give slot 1, and carts in 1 and 2 give slot 0.
        int slotIndex = 0;
        for (int i = 0; i < unlockedSlots; i++) {
            if (!usedSlots.contains(i)) {
                slotIndex = i;
                break;
            }
        }

        // Serialize the cart
        String cartData = serializeCartItem(cartItem);
        // The whole ItemStack, including its persistent data tags, is stored as YAML text so it
        // can be rebuilt on spawn.
        GarageCart garageCart = new GarageCart(playerId, slotIndex, cartData);
        saveGarageCart(garageCart);

        return true;
    }

    /**
     * Builds the garage GUI from scratch for any viewer. Slots below the unlocked count show
     * carts, barriers or empty panes; slots up to the owner's permission limit show red locked
     * panes; slots up to 18 show black restricted panes. The last row holds the border and
     * buttons.
     */
    public void openGarage(Player viewer, UUID garageOwner, int page) {
        String garageOwnerName;
        Player ownerPlayer = Bukkit.getPlayer(garageOwner);
        if (ownerPlayer != null) {
            garageOwnerName = ownerPlayer.getName();
        } else {
            garageOwnerName = plugin.getOwnershipHandler().getPlayerName(garageOwner);
        }
        boolean isOwnGarage = viewer.getUniqueId().equals(garageOwner);
        boolean isAdmin = viewer.hasPermission("freecarts.admin");

        // Get unlocked slots
        int unlockedSlots = getUnlockedSlots(garageOwner);
        // An offline owner counts as having all 18 slots allowed, because getMaxAllowedSlots
        // cannot check permissions without an online player. As a result, no restricted panes
        // appear for offline owners.
        int maxAllowedSlots = getMaxAllowedSlots(ownerPlayer != null ? ownerPlayer : Bukkit.getOfflinePlayer(garageOwner));

        // Get carts
        List<GarageCart> carts = getGarageCarts(garageOwner);

        // Create inventory - always at least 3 rows (27 slots)
        int size = unlockedSlots <= 27 ? 27 : 54;

        // Own and foreign garages get different titles. Both must contain "Garage" for the sync
        // task and the close handler to recognise the view.
        String title = isOwnGarage ? plugin.getMessage("garage-player") : plugin.getMessage("garage-another-player", "ownerName", garageOwnerName);
        Inventory gui = Bukkit.createInventory(null, size, title);

        // Add carts to GUI
        Map<Integer, GarageCart> cartMap = new HashMap<>();
        for (GarageCart cart : carts) {
            cartMap.put(cart.slotIndex, cart);
        }

        // Don't place carts in the last row (control buttons row)
        int guiSlotLimit = size - 9;

        // For example, 5 unlocked slots in a 27-slot GUI fill positions 0 to 4 here. A size of 27
        // leaves 18 usable positions, exactly the fixed slot limit, so 54 is only used when the
        // stored unlocked count exceeds 27.
        for (int i = 0; i < unlockedSlots && i < guiSlotLimit; i++) {
            GarageCart cart = cartMap.get(i);
            if (cart != null) {
                // If the stored text cannot be rebuilt, nothing is placed and the position stays
                // blank.
                ItemStack displayItem = deserializeCartItem(cart.cartData);
                if (displayItem != null) {
                    // Update custom model data to latest from config
                    if (displayItem.hasItemMeta()) {
                        // The item's custom model data is replaced with the value currently
                        // configured for its cart_model_id. Because the click handler clones the
                        // displayed item, a cart spawned from here carries the refreshed value.
                        ItemMeta meta = displayItem.getItemMeta();
                        NamespacedKey modelIdKey = new NamespacedKey(plugin, "cart_model_id");

                        if (meta.getPersistentDataContainer().has(modelIdKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                            String modelId = meta.getPersistentDataContainer().get(modelIdKey, org.bukkit.persistence.PersistentDataType.STRING);
                            if (modelId != null && plugin.getCartModelHandler() != null) {
                                Integer newCustomModelData = plugin.getCartModelHandler().getModelCustomData(modelId);
                                if (newCustomModelData != null) {
                                    meta.setCustomModelData(newCustomModelData);
                                    displayItem.setItemMeta(meta);
                                }
                            }
                        }
                    }

                    // Check if player CAN ACCESS this cart using owner/authorized fields
                    boolean hasAccess = isOwnGarage || isAdmin;

                    // If cart has owner fields, check those
                    if (!hasAccess && displayItem.hasItemMeta()) {
                        ItemMeta meta = displayItem.getItemMeta();
                        org.bukkit.NamespacedKey ownerKey = new org.bukkit.NamespacedKey(plugin, "owner");
                        org.bukkit.NamespacedKey authorizedKey = new org.bukkit.NamespacedKey(plugin, "authorized");

                        // Same rule as in updateGarageInventory: the owner tag is matched first,
                        // then the UUID is searched as a substring of the authorized tag, and the
                        // latter only when an owner tag exists.
                        if (meta.getPersistentDataContainer().has(ownerKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                            String ownerUUID = meta.getPersistentDataContainer().get(ownerKey, org.bukkit.persistence.PersistentDataType.STRING);
                            if (ownerUUID != null && ownerUUID.equals(viewer.getUniqueId().toString())) {
                                hasAccess = true;
                            }

                            // Check authorized list
                            if (!hasAccess && meta.getPersistentDataContainer().has(authorizedKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                                String authorized = meta.getPersistentDataContainer().get(authorizedKey, org.bukkit.persistence.PersistentDataType.STRING);
                                if (authorized != null && authorized.contains(viewer.getUniqueId().toString())) {
                                    hasAccess = true;
                                }
                            }
                        }
                    }

                    // Only show cart if player can access it
                    if (hasAccess) {
                        gui.setItem(i, displayItem);
                    } else {
                        // Show barrier item to indicate no access
                        ItemStack noAccess = new ItemStack(Material.BARRIER);
                        ItemMeta meta = noAccess.getItemMeta();
                        meta.setDisplayName(plugin.getMessage("garage-no-access"));
                        meta.setLore(Arrays.asList(
                                plugin.getMessage("garage-no-permission1"),
                                plugin.getMessage("garage-no-permission2")
                        ));
                        noAccess.setItemMeta(meta);
                        gui.setItem(i, noAccess);
                    }
                }
            } else {
                // Unoccupied unlocked positions get a light gray pane. The sync task and the click
                // handler rely on this material to recognise an empty slot.
                ItemStack emptySlot = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
                ItemMeta meta = emptySlot.getItemMeta();
                meta.setDisplayName(plugin.getMessage("garage-empty-slot"));
                emptySlot.setItemMeta(meta);
                gui.setItem(i, emptySlot);
            }
        }

        // Fill locked slots (only up to the GUI limit, not the control row)
        // These are slots the owner is allowed to have but has not unlocked yet
        for (int i = unlockedSlots; i < maxAllowedSlots && i < guiSlotLimit; i++) {
            // Covers positions from the unlocked count up to the permission limit. For example, 5
            // unlocked slots with permission for 10 gives red panes at positions 5 to 9, labelled
            // slots 6 to 10, with requirements looked up by that 1-based number.
            ItemStack lockedSlot = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta meta = lockedSlot.getItemMeta();
            meta.setDisplayName(plugin.getMessage("garage-locked-slot", "slotIndex", String.valueOf(i + 1)));

            List<String> lore = new ArrayList<>();

            // Show unlock option if it's their garage and requirements exist
            if (isOwnGarage && slotRequirements.containsKey(i + 1)) {
                // The unlock lore and the unlock_slot tag are added only for the owner and only
                // when a requirement exists. Without the tag, a click on the pane is simply
                // cancelled.
                SlotUnlockRequirement req = slotRequirements.get(i + 1);
                lore.add(plugin.getMessage("gui-upgrade-lore1"));

                if (req.material != null) {
                    // An amount of 0 is displayed as 1 with a "Not consumed" note. This matches
                    // handleSlotUnlock, which checks for one item but removes none.
                    int displayAmount = req.amount > 0 ? req.amount : 1;
                    String consumeText = req.amount == 0 ? " &8(Not consumed)" : "";
                    lore.add(plugin.translateColors("&7- " + displayAmount + "x " + CustomItemUtil.formatRequirement(req.material, req.cmdInt, req.cmdString, req.customName) + consumeText));
                }
                if (req.cost > 0) {
                    lore.add(plugin.translateColors("&7- $" + req.cost));
                }
                lore.add("");
                lore.add(plugin.getMessage("click-to-unlock"));

                // Store the slot number in NBT for click handling
                NamespacedKey slotKey = new NamespacedKey(plugin, "unlock_slot");
                // The stored value is 1-based (i + 1), which is what handleSlotUnlock compares
                // against the unlocked count.
                meta.getPersistentDataContainer().set(slotKey, PersistentDataType.INTEGER, i + 1);
            } else {
                lore.add(plugin.getMessage("garage-slot-locked"));
            }

            meta.setLore(lore);
            lockedSlot.setItemMeta(meta);
            gui.setItem(i, lockedSlot);
        }

        // Fill restricted slots (slots beyond player's permission)
        // These are slots the player CANNOT access due to permissions, not just locked
        for (int i = maxAllowedSlots; i < maxGarageSlots && i < guiSlotLimit; i++) {
            // Continuing the example above, black panes fill positions 10 to 17. With a permission
            // limit of 18, this loop draws nothing.
            ItemStack restrictedSlot = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = restrictedSlot.getItemMeta();
            meta.setDisplayName(plugin.getMessage("garage-restricted-slot", "slotIndex", String.valueOf(i + 1)));

            List<String> lore = new ArrayList<>();
            lore.add(plugin.getMessage("garage-restricted-slot-lore1"));
            lore.add(plugin.getMessage("garage-restricted-slot-lore2"));
            lore.add("");

            int requiredSlot = i + 1; // Convert 0-based to 1-based
            lore.add(plugin.getMessage("garage-restricted-slot-lore3"));
            lore.add(plugin.getMessage("garage-restricted-slot-lore4", "slot", String.valueOf(requiredSlot)));

            meta.setLore(lore);
            restrictedSlot.setItemMeta(meta);
            gui.setItem(i, restrictedSlot);
        }

        // Fill bottom border with gray panes
        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        for (int i = size - 9; i < size; i++) {
            gui.setItem(i, border);
        }

        // Add upgrade button if it's the player's own garage and upgrades are enabled
        if (isOwnGarage && upgradeHandler.isUpgradesEnabled()) {
            // Placed at size - 7 (position 20 in a 27-slot GUI). The click handler tests this same
            // position and requires an anvil there, so visitors, who get no button, cannot trigger
            // an upgrade.
            ItemStack upgradeButton = createUpgradesButton(viewer);
            gui.setItem(size - 7, upgradeButton);
        }

        // Add garage finder button if enabled
        if (garageFinderEnabled) {
            // Placed at size - 3 (position 24 in a 27-slot GUI). The click handler requires a
            // compass at that position.
            ItemStack finderButton = createFinderButton();
            gui.setItem(size - 3, finderButton);
        }

        // Add close button
        ItemStack closeButton = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeButton.getItemMeta();
        closeMeta.setDisplayName(plugin.getMessage("main-gui-close-button"));
        closeButton.setItemMeta(closeMeta);
        gui.setItem(size - 5, closeButton);

        // These entries let onInventoryClick route later clicks to this garage and let the sync
        // task find the owner to poll.
        openGarages.put(viewer.getUniqueId(), garageOwner);
        openMenuType.put(viewer.getUniqueId(), "garage");

        // Track viewers for real-time updates
        Set<UUID> viewers = garageViewers.computeIfAbsent(garageOwner, k -> new HashSet<>());
        viewers.add(viewer.getUniqueId());

        viewer.openInventory(gui);
    }

    /**
     * Builds the anvil button from the upgrade handler's level and next requirement. Feature lines
     * accumulate with level, so level 3 lists features 1 to 3. The next-upgrade block appears only
     * when canUpgrade is true, and its requirement lines follow the same amount and cost rules as
     * locked slots.
     */
    private ItemStack createUpgradesButton(Player player) {
        UUID playerId = player.getUniqueId();
        int currentLevel = upgradeHandler.getGarageLevel(playerId);
        boolean canUpgrade = upgradeHandler.canUpgrade(playerId);

        ItemStack button = new ItemStack(Material.ANVIL);
        ItemMeta meta = button.getItemMeta();

        meta.setDisplayName(plugin.getMessage("garage-upgrade-title"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("gui-upgrade-level", "currentLevel", String.valueOf(currentLevel)));
        lore.add("");

        // Show current upgrade status
        if (currentLevel == 0) {
            lore.add(plugin.getMessage("garage-no-upgrades-yet"));
            lore.add(plugin.getMessage("garage-upgrade-to-unlock"));
        } else {
            lore.add(plugin.getMessage("garage-unlocked-features"));
            if (currentLevel >= 1) lore.add(plugin.getMessage("garage-feature-lore1"));
            if (currentLevel >= 2) lore.add(plugin.getMessage("garage-feature-lore2"));
            if (currentLevel >= 3) lore.add(plugin.getMessage("garage-feature-lore3"));
            if (currentLevel >= 4) lore.add(plugin.getMessage("garage-feature-lore4"));
            lore.add("");
        }

        // Show next upgrade if available
        if (canUpgrade) {
            GarageUpgradeHandler.GarageUpgradeRequirement nextReq = upgradeHandler.getNextUpgradeRequirement(playerId);
            lore.add(plugin.getMessage("garage-next-upgrade", "currentLevel", String.valueOf(currentLevel + 1)));
            lore.add(plugin.getMessage("garage-unlocks", "featureName", nextReq.featureName));
            lore.add("");
            lore.add(plugin.getMessage("gui-upgrade-lore6"));

            if (nextReq.material != null) {
                int displayAmount = nextReq.amount > 0 ? nextReq.amount : 1;
                String consumeText = nextReq.amount == 0 ? " &8(Not consumed)" : "";
                lore.add(plugin.translateColors("&7- " + displayAmount + "x " + CustomItemUtil.formatRequirement(nextReq.material, nextReq.cmdInt, nextReq.cmdString, nextReq.customName) + consumeText));
            }
            if (nextReq.cost > 0) {
                lore.add(plugin.translateColors("&7- $" + nextReq.cost));
            }
            lore.add("");
            lore.add(plugin.getMessage("gui-upgrade-lore2"));
        } else if (currentLevel >= 4) {
            lore.add(plugin.getMessage("garage-max-level"));
        }

        meta.setLore(lore);
        button.setItemMeta(meta);
        return button;
    }

    private ItemStack createFinderButton() {
        ItemStack button = new ItemStack(Material.COMPASS);
        ItemMeta meta = button.getItemMeta();

        meta.setDisplayName(plugin.getMessage("garage-finder-name"));
        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessage("garage-finder-lore1"));
        lore.add("");
        lore.add(plugin.getMessage("garage-finder-browse"));

        meta.setLore(lore);
        button.setItemMeta(meta);
        return button;
    }

    /**
     * Returns the highest N, checked from 18 down to 1, for which the online player has
     * freecarts.garage.slots.N. For example, holding slots.4 and slots.10 gives 10. No match gives
     * 1, the free slot, and offline players get all 18.
     */
    private int getMaxAllowedSlots(OfflinePlayer player) {
        if (!player.isOnline()) return maxGarageSlots; // Fall back to default

        Player onlinePlayer = player.getPlayer();

        // Check permissions starting from highest slot down to find the highest one they have
        for (int i = maxGarageSlots; i >= 1; i--) {
            if (onlinePlayer.hasPermission("freecarts.garage.slots." + i)) {
                return i;
            }
        }

        // If no specific slot permission found, give them 1 slot minimum
        return 1;
    }

    /**
     * Lists garage owners as heads, 28 to a page, in a 54-slot GUI. Each head carries the owner
     * UUID in a tag and each arrow carries its target page, so the click handler needs no other
     * state.
     */
    private void openGarageFinder(Player viewer, int page) {
        Inventory gui = Bukkit.createInventory(null, 54, plugin.translateColors("&8&lGarage Finder"));

        // Fill border for Java players
        if (!GeyserUtil.isBedrockPlayer(viewer.getUniqueId())) {
            // Java players get a full gray frame that the heads then overwrite. Bedrock players,
            // detected through Geyser, get an empty background instead.
            ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta borderMeta = border.getItemMeta();
            borderMeta.setDisplayName(" ");
            border.setItemMeta(borderMeta);
            for (int i = 0; i < 54; i++) {
                gui.setItem(i, border);
            }
        }

        // Get all players with garages
        List<UUID> garageOwners = getAllPlayersWithGarages();

        // Pagination (28 players per page)
        int itemsPerPage = 28;
        // For example, page 2 shows owners 56 to 83. endIndex is clamped to the list size, so the
        // last page may hold fewer heads.
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, garageOwners.size());

        // Add player heads
        int slot = 10;
        // The owner list is rebuilt on every open, and each head's level and unlocked count are
        // read from storage at that moment.
        for (int i = startIndex; i < endIndex; i++) {
            UUID ownerId = garageOwners.get(i);
            OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerId);

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(owner);
            meta.setDisplayName(plugin.translateColors("&e" + owner.getName()));

            List<String> lore = new ArrayList<>();
            int garageLevel = upgradeHandler.getGarageLevel(ownerId);
            int unlockedSlots = getUnlockedSlots(ownerId);
            lore.add(plugin.getMessage("garage-level", "garageLevel", String.valueOf(garageLevel)));
            lore.add(plugin.getMessage("main-gui-storage-lore3", "slots", String.valueOf(unlockedSlots)));
            lore.add("");
            lore.add(plugin.getMessage("garage-visit-button"));

            meta.setLore(lore);

            // Store garage owner UUID in the meta for click handling
            org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "garage_owner");
            meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.STRING, ownerId.toString());

            head.setItemMeta(meta);
            gui.setItem(slot, head);

            // Heads fill columns 1 to 7 of rows 1 to 4: positions 10 to 16, 19 to 25, 28 to 34 and
            // 37 to 43. Each jump, such as 17 to 19, skips the right edge of one row and the left
            // edge of the next, giving exactly 28 positions per page.
            slot++;
            // Skip border slots
            if (slot == 17) slot = 19;
            if (slot == 26) slot = 28;
            if (slot == 35) slot = 37;
        }

        // Add navigation buttons
        if (page > 0) {
            // The previous arrow appears only after page 0 and sits at 48, left of the close
            // button at 49. The next arrow at 50 appears only when owners remain beyond this page.
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta meta = prev.getItemMeta();
            meta.setDisplayName(plugin.getMessage("previous-page"));
            org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "finder_page");
            meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.INTEGER, page - 1);
            prev.setItemMeta(meta);
            gui.setItem(48, prev);
        }

        if (endIndex < garageOwners.size()) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta meta = next.getItemMeta();
            meta.setDisplayName(plugin.getMessage("next-page"));
            org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "finder_page");
            meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.INTEGER, page + 1);
            next.setItemMeta(meta);
            gui.setItem(50, next);
        }

        // Close button
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.setDisplayName(plugin.getMessage("main-gui-close-button"));
        close.setItemMeta(closeMeta);
        gui.setItem(49, close);

        openMenuType.put(viewer.getUniqueId(), "finder");
        viewer.openInventory(gui);
    }

    /**
     * Collects every owner with stored slot or cart data. Malformed UUIDs are skipped silently. A
     * SQL error is logged and returns whatever was read before it, which may be an empty list.
     */
    private List<UUID> getAllPlayersWithGarages() {
        List<UUID> players = new ArrayList<>();

        if (storageType == StorageType.SQL && databaseManager.isEnabled()) {
            // UNION removes duplicates, so a player found in both the slot table and the cart
            // table appears once.
            String sql = "SELECT DISTINCT player_uuid FROM `" + databaseManager.getTableName("garage_slots") + "` " +
                         "UNION " +
                         "SELECT DISTINCT player_uuid FROM `" + databaseManager.getTableName("garage_carts") + "`";

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    String uuidStr = rs.getString("player_uuid");
                    try {
                        players.add(UUID.fromString(uuidStr));
                    } catch (IllegalArgumentException e) {
                        // Invalid UUID, skip
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to get garage owners from SQL: " + e.getMessage());
            }
        } else {
            // YAML storage - scan playerdata folder
            File garageFolder = new File(plugin.getDataFolder(), "garage/playerdata");
            // With flat files, a missing folder gives an empty list. The order follows
            // File.listFiles, which promises no sorting.
            if (garageFolder.exists()) {
                File[] files = garageFolder.listFiles((dir, name) -> name.endsWith(".yml"));
                if (files != null) {
                    for (File file : files) {
                        String uuidStr = file.getName().replace(".yml", "");
                        try {
                            UUID uuid = UUID.fromString(uuidStr);

                            // Check if player actually has a garage
                            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                            // A file counts only if its name without ".yml" parses as a UUID and
                            // it holds an unlocked-slots value or a carts section.
                            if (config.contains("unlocked-slots") || config.contains("carts")) {
                                players.add(uuid);
                            }
                        } catch (IllegalArgumentException e) {
                            // Invalid UUID, skip
                        }
                    }
                }
            }
        }

        return players;
    }

    /**
     * Handles both menus. Finder clicks are always cancelled and resolved by the clicked item's
     * tags. Garage clicks are resolved by position in this order: buttons, the border row, locked
     * panes, anything at or past the unlocked count, and finally a stored cart, which is removed
     * from storage and spawned.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        // The finder is recognised by its exact translated title or by the recorded menu type;
        // either signal alone sends the click to the finder branch.
        String title = event.getView().getTitle();
        String menuType = openMenuType.get(player.getUniqueId());

        // Handle Garage Finder clicks
        if (title.equals(plugin.translateColors("&8&lGarage Finder")) || "finder".equals(menuType)) {
            // Cancelling before the range check means clicks in the player's own inventory are
            // blocked too while the finder is open.
            event.setCancelled(true);

            int slot = event.getRawSlot();
            // Raw slots 0 to 53 are the finder's own positions. Anything else, including -999 for
            // clicks outside the window, ends here after being cancelled.
            if (slot < 0 || slot >= 54) return;

            ItemStack clicked = event.getCurrentItem();
            if (clicked == null) return;

            // Check if clicked on a player head
            if (clicked.getType() == Material.PLAYER_HEAD && clicked.hasItemMeta()) {
                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "garage_owner");
                if (clicked.getItemMeta().getPersistentDataContainer().has(key, org.bukkit.persistence.PersistentDataType.STRING)) {
                    String ownerUUID = clicked.getItemMeta().getPersistentDataContainer().get(key, org.bukkit.persistence.PersistentDataType.STRING);
                    try {
                        UUID ownerId = UUID.fromString(ownerUUID);
                        player.closeInventory();
                        openGarage(player, ownerId, 0);
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(plugin.translateColors("&cInvalid garage owner!"));
                    }
                }
                return;
            }

            // Check if clicked on page navigation
            if (clicked.hasItemMeta()) {
                org.bukkit.NamespacedKey pageKey = new org.bukkit.NamespacedKey(plugin, "finder_page");
                if (clicked.getItemMeta().getPersistentDataContainer().has(pageKey, org.bukkit.persistence.PersistentDataType.INTEGER)) {
                    int newPage = clicked.getItemMeta().getPersistentDataContainer().get(pageKey, org.bukkit.persistence.PersistentDataType.INTEGER);
                    // Reopening waits one tick so that the close triggered here, and the close
                    // handler that clears openMenuType, finish before the new page opens.
                    player.closeInventory();
                    // Reopen after a short delay
                    Bukkit.getScheduler().runTaskLater(plugin, () -> openGarageFinder(player, newPage), 1L);
                    return;
                }
            }

            // Close button
            if (slot == 49) {
                player.closeInventory();
                return;
            }

            return;
        }

        UUID garageOwner = openGarages.get(player.getUniqueId());
        // Both conditions are needed. A leftover openGarages entry is ignored unless the current
        // menu type is "garage", so a player in the finder or in another inventory is not treated
        // as viewing a garage.
        if (garageOwner == null || !"garage".equals(menuType)) return;

        boolean isOwnGarage = player.getUniqueId().equals(garageOwner);
        boolean isAdmin = player.hasPermission("freecarts.admin");

        int unlockedSlots = getUnlockedSlots(garageOwner);
        int inventorySize = event.getInventory().getSize();
        int bottomBorderSlot = inventorySize - 9; // Last row is border
        // These three positions lie inside the last row, so they are tested before the general
        // border check below, which would otherwise swallow them.
        int upgradeSlot = inventorySize - 7; // Upgrade button slot
        int finderSlot = inventorySize - 3; // Finder button slot
        int closeButtonSlot = inventorySize - 5; // Close button slot

        int slot = event.getRawSlot();

        // Check if clicked on upgrade button FIRST (even if beyond slot limit)
        if (slot == upgradeSlot) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && clicked.getType() == Material.ANVIL) {
                player.closeInventory();
                // After a successful upgrade the garage is reopened five ticks later to show the
                // new state; after a failed one it stays closed.
                if (upgradeHandler.upgradeGarage(player)) {
                    // Reopen garage after upgrade
                    Bukkit.getScheduler().runTaskLater(plugin, () -> openGarage(player, garageOwner, 0), 5L);
                }
            }
            return;
        }

        // Check if clicked on finder button FIRST (even if beyond slot limit)
        if (slot == finderSlot) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && clicked.getType() == Material.COMPASS) {
                player.closeInventory();
                // Open the finder after a short delay
                Bukkit.getScheduler().runTaskLater(plugin, () -> openGarageFinder(player, 0), 1L);
            }
            return;
        }

        // Check if clicked on close button FIRST (even if beyond slot limit)
        if (slot == closeButtonSlot) {
            event.setCancelled(true);
            player.closeInventory();
            return;
        }

        // Completely block the bottom border row and any slots beyond it
        if (slot >= bottomBorderSlot) {
            // Any position at or past size - 9 that is not a button, including the player's own
            // inventory below, is blocked with no further action.
            event.setCancelled(true);
            return;
        }

        ItemStack clicked = event.getCurrentItem();

        // Handle locked slot clicks for slot unlocking
        if (clicked != null && clicked.getType() == Material.RED_STAINED_GLASS_PANE && clicked.hasItemMeta()) {
            // A red pane is always cancelled. Only panes with the unlock_slot tag go on to the
            // unlock logic, and the owner check is repeated there.
            event.setCancelled(true);
            ItemMeta meta = clicked.getItemMeta();
            NamespacedKey slotKey = new NamespacedKey(plugin, "unlock_slot");

            if (meta.getPersistentDataContainer().has(slotKey, PersistentDataType.INTEGER)) {
                // Check if viewing someone else's garage
                if (!isOwnGarage) {
                    player.sendMessage(plugin.getMessage("garage-slot-owner"));
                    return;
                }

                // Get slot number from NBT
                int slotNumber = meta.getPersistentDataContainer().get(slotKey, PersistentDataType.INTEGER);
                handleSlotUnlock(player, slotNumber);
                return;
            }
        }

        // Positions at or past the unlocked count, which hold locked and restricted panes, are
        // cancelled here without further action.
        if (slot >= unlockedSlots || slot >= inventorySize - 9) {
            event.setCancelled(true);
            return;
        }

        // Every remaining click is cancelled, so items in the GUI never move. Taking a cart works
        // through storage removal and spawning, not by picking the item up, and shift clicks do
        // nothing at all.
        event.setCancelled(true);

        // Prevent shift-clicking
        if (event.isShiftClick()) {
            return;
        }

        NamespacedKey key = new NamespacedKey(plugin, "freecart");

        // Empty panes, barriers and unbuildable slots lack the freecart tag and are ignored.
        if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().getPersistentDataContainer().has(key, VersionUtil.BOOLEAN)) {
            return;
        }

        // Prevent multiple clicks on same cart from spawning multiple times
        final int slotIndex = slot;
        // The lock key combines the garage owner and the slot, so two viewers clicking the same
        // slot of one garage contend for the same key.
        final String lockKey = garageOwner.toString() + "-" + slotIndex;

        // The check and the add share one synchronized block, so two clicks on the same slot
        // cannot both pass. The second click gets the message and nothing is spawned. The key is
        // released when the cart cannot be removed from storage, or else in the finally of the
        // spawn task, after placement has been attempted.
        synchronized (cartSpawnLocks) {
            if (cartSpawnLocks.contains(lockKey)) {
                player.sendMessage(plugin.translateColors("&cThis cart is already being spawned by someone else!"));
                return;
            }
            cartSpawnLocks.add(lockKey);
        }

        // Get cart item and remove it immediately from storage to prevent duplication
        ItemStack cartItem = clicked.clone();
        // Storage is emptied before the spawn so the same cart cannot be taken twice. Under SQL,
        // only an SQL error returns false and releases the lock.
        if (!removeCartFromGarage(garageOwner, slotIndex)) {
            synchronized (cartSpawnLocks) {
                cartSpawnLocks.remove(lockKey);
            }
            return;
        }

        // Immediately update all viewers' inventories to show empty slot
        Set<UUID> viewers = garageViewers.get(garageOwner);
        // The set is copied before iterating. Every open view of this garage gets the empty pane
        // right away instead of waiting for the sync task.
        if (viewers != null) {
            for (UUID viewerId : new HashSet<>(viewers)) {
                Player viewer = Bukkit.getPlayer(viewerId);
                if (viewer != null && viewer.isOnline() && viewer.getOpenInventory().getTitle().contains("Garage")) {
                    Inventory viewerInv = viewer.getOpenInventory().getTopInventory();
                    if (slotIndex < viewerInv.getSize()) {
                        ItemStack empty = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
                        ItemMeta meta = empty.getItemMeta();
                        meta.setDisplayName(plugin.getMessage("garage-empty-slot"));
                        empty.setItemMeta(meta);
                        viewerInv.setItem(slotIndex, empty);
                    }
                }
            }
        }

        // Record when this garage slot was last changed
        if (storageType == StorageType.SQL && databaseManager.isEnabled()) {
            String combinedKey = garageOwner.toString() + "-" + slotIndex;
            lastGarageCheck.put(combinedKey, System.currentTimeMillis());
        }

        // Close inventory and spawn cart
        player.closeInventory();
        // runTask schedules the spawn on the next server tick, after this click event and the
        // close it triggers. The finally releases the lock even if placement throws. The spawn
        // point is taken from the clicking player, not the owner.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                Location spawnLocation = getSafeSpawnLocation(player);

                // Use the CartHandler's placeFreecartFromItem method
                plugin.getCartHandler().placeFreecartFromItem(player, spawnLocation, cartItem);
            } finally {
                synchronized (cartSpawnLocks) {
                    cartSpawnLocks.remove(lockKey);
                }
            }
        });
    }

    /**
     * Tries up to four positions and returns the first that is not solid; the last fallback is
     * returned without a check. For example, a wall two blocks ahead moves the point one block up.
     * If that is solid, one block ahead at head height is tried, and if that is also solid, the
     * point one block above the player is used.
     */
    private Location getSafeSpawnLocation(Player player) {
        // Get player location and direction
        Location playerLoc = player.getLocation();

        // Try 2 blocks in front first
        Location spawnLoc = playerLoc.clone().add(playerLoc.getDirection().multiply(2));
        // The look direction includes pitch. Resetting Y stops a player looking down or up from
        // having the point pushed into the ground or into the air.
        spawnLoc.setY(playerLoc.getY());

        // Check if spawn location is safe (not solid block)
        if (spawnLoc.getBlock().getType().isSolid()) {
            // Try one block above
            spawnLoc.add(0, 1, 0);

            if (spawnLoc.getBlock().getType().isSolid()) {
                // Try 1 block in front at player level with +1 Y
                spawnLoc = playerLoc.clone().add(playerLoc.getDirection().multiply(1));
                spawnLoc.setY(playerLoc.getY() + 1);
            }
        }

        // Final check - if still not safe, just use player position +1 Y
        if (spawnLoc.getBlock().getType().isSolid()) {
            spawnLoc = playerLoc.clone().add(0, 1, 0);
        }

        return spawnLoc;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();

        // The finder's title also contains "Garage", so it is excluded by exact match, and closing
        // the finder does not touch garage tracking.
        String title = event.getView().getTitle();

        // Remove from garage viewers tracking if closing garage
        if (title.contains("Garage") && !title.equals(plugin.translateColors("&8&lGarage Finder"))) {
            UUID garageOwner = openGarages.remove(player.getUniqueId());
            if (garageOwner != null) {
                Set<UUID> viewers = garageViewers.get(garageOwner);
                if (viewers != null) {
                    viewers.remove(player.getUniqueId());
                    // Empty viewer sets are dropped, so garageViewers only holds owners that
                    // someone is still watching.
                    if (viewers.isEmpty()) {
                        garageViewers.remove(garageOwner);
                    }
                }
            }
        }

        // The menu type is cleared on every close, whether of a garage, the finder or any other
        // inventory.
        openMenuType.remove(player.getUniqueId());
    }

    /**
     * Checks run in order: permission, already unlocked, next in sequence, requirement configured,
     * items, money. Only after all pass is the new count saved, then items removed, then money
     * withdrawn; a failed save takes nothing. With economy null, cost is ignored.
     */
    private void handleSlotUnlock(Player player, int slotNumber) {
        // For example, with 3 slots unlocked and permission for 6: clicking slot 4 passes the
        // ordering checks; clicking slot 5 is refused with a message naming slot 4; clicking slot
        // 7 fails the permission check before the ordering checks run.
        UUID playerId = player.getUniqueId();
        int currentUnlocked = getUnlockedSlots(playerId);
        // Permissions are read now rather than when the GUI was drawn, so losing a permission
        // after opening still blocks the unlock.
        int maxAllowed = getMaxAllowedSlots(player);

        // Check if player has permission for this slot
        if (slotNumber > maxAllowed) {
            player.sendMessage(plugin.getMessage("garage-slot-no-permission"));
            player.sendMessage(plugin.translateColors("&7Required: &efreecarts.garage.slots." + slotNumber));
            return;
        }

        // Check if this is the next slot they can unlock
        if (slotNumber <= currentUnlocked) {
            player.sendMessage(plugin.translateColors("&cThis slot is already unlocked!"));
            return;
        }

        if (slotNumber != currentUnlocked + 1) {
            player.sendMessage(plugin.getMessage("garage-slot-unlock", "slotNumber", String.valueOf(currentUnlocked + 1)));
            return;
        }

        // Get unlock requirements
        SlotUnlockRequirement req = slotRequirements.get(slotNumber);
        if (req == null) {
            player.sendMessage(plugin.translateColors("&cNo unlock requirements configured for this slot!"));
            return;
        }

        // Check item requirements
        if (req.material != null) {
            // A requirement with amount 0 still demands one matching item in the inventory, but
            // the removal step below skips it.
            int checkAmount = req.amount > 0 ? req.amount : 1; // If amount is 0, check for at least 1 item
            if (!CustomItemUtil.hasEnough(player, req.material, req.cmdInt, req.cmdString, checkAmount)) {
                player.sendMessage(plugin.getMessage("garage-unlock-need-material",
                        "amount", String.valueOf(checkAmount),
                        "material", CustomItemUtil.formatRequirement(req.material, req.cmdInt, req.cmdString, req.customName)));
                return;
            }
        }

        // Check money requirements
        if (req.cost > 0 && economy != null && !economy.has(player, req.cost)) {
            player.sendMessage(plugin.getMessage("garage-unlock-need-money", "cost", String.valueOf(req.cost)));
            return;
        }

        // Unlock the slot
        if (!setUnlockedSlots(playerId, slotNumber)) {
            // The stored count becomes the slot number itself, so unlocking slot 4 stores 4.
            player.sendMessage(plugin.getMessage("garage-unlock-failed"));
            return;
        }

        // Deduct requirements
        if (req.material != null && req.amount > 0) { // Only remove items if amount > 0
            CustomItemUtil.removeItems(player, req.material, req.cmdInt, req.cmdString, req.amount);
        }
        if (req.cost > 0 && economy != null) {
            economy.withdrawPlayer(player, req.cost);
        }

        player.sendMessage(plugin.getMessage("garage-slot-unlocked", "slot", String.valueOf(slotNumber)));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);

        // Refresh garage GUI
        player.closeInventory();
        // The GUI reopens one tick later, once the close above has been processed, and shows the
        // new slot as an empty pane.
        Bukkit.getScheduler().runTaskLater(plugin, () -> openGarage(player, playerId, 0), 1L);
    }


    // Route to SQL or flat-file storage
    private int getUnlockedSlots(UUID playerId) {
        // Every router falls back to flat files when the database is off, even if SQL was
        // configured.
        if (storageType == StorageType.SQL && databaseManager.isEnabled()) {
            return getUnlockedSlotsSQL(playerId);
        } else {
            return getUnlockedSlotsFlatFile(playerId);
        }
    }

    private int getUnlockedSlotsFlatFile(UUID playerId) {
        File garageFile = new File(plugin.getDataFolder(), "garage/playerdata/" + playerId + ".yml");
        // A player with no file has only the free first slot. A file without the key also gives 1.
        if (!garageFile.exists()) {
            // First slot is free by default
            return 1;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(garageFile);
        return config.getInt("unlocked-slots", 1);
    }

    // SQL storage methods
    private int getUnlockedSlotsSQL(UUID playerId) {
        String sql = "SELECT unlocked_slots FROM `" + databaseManager.getTableName("garage_slots") + "` WHERE player_uuid = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("unlocked_slots");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get unlocked slots from SQL: " + e.getMessage());
        }
        // Both a missing row and an SQL error give 1, so a failed read shows the garage with only
        // its free slot.
        return 1; // Default to 1 slot
    }

    /**
     * Returns false only when the statement fails, which makes handleSlotUnlock stop before
     * anything is taken from the player.
     */
    private boolean setUnlockedSlotsSQL(UUID playerId, int slots) {
        // When a row for the player already exists under the table's key, the insert becomes an
        // update of unlocked_slots, which is why the value is bound twice.
        String sql = "INSERT INTO `" + databaseManager.getTableName("garage_slots") + "` (player_uuid, unlocked_slots) VALUES (?, ?) " +
                     "ON DUPLICATE KEY UPDATE unlocked_slots = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerId.toString());
            stmt.setInt(2, slots);
            stmt.setInt(3, slots);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to set unlocked slots in SQL: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns all rows for the player in the order the database gives them. An SQL error is logged
     * and returns the rows read so far, possibly none.
     */
    private List<GarageCart> getGarageCartsSQL(UUID playerId) {
        List<GarageCart> carts = new ArrayList<>();
        String sql = "SELECT slot_index, cart_data FROM `" + databaseManager.getTableName("garage_carts") + "` WHERE player_uuid = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int slotIndex = rs.getInt("slot_index");
                    String cartData = rs.getString("cart_data");
                    carts.add(new GarageCart(playerId, slotIndex, cartData));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get garage carts from SQL: " + e.getMessage());
        }
        return carts;
    }

    private void saveGarageCartSQL(GarageCart cart) {
        // If the row already exists, only cart_data changes, so parameters 3 and 4 carry the same
        // text.
        String sql = "INSERT INTO `" + databaseManager.getTableName("garage_carts") + "` (player_uuid, slot_index, cart_data) VALUES (?, ?, ?) " +
                     "ON DUPLICATE KEY UPDATE cart_data = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, cart.playerId.toString());
            stmt.setInt(2, cart.slotIndex);
            stmt.setString(3, cart.cartData);
            stmt.setString(4, cart.cartData);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save garage cart to SQL: " + e.getMessage());
        }
    }

    /**
     * Returns true once the DELETE executes, whether or not a row matched, and false only on an
     * SQL error.
     */
    private boolean removeCartFromGarageSQL(UUID playerId, int slotIndex) {
        String sql = "DELETE FROM `" + databaseManager.getTableName("garage_carts") + "` WHERE player_uuid = ? AND slot_index = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerId.toString());
            stmt.setInt(2, slotIndex);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to remove garage cart from SQL: " + e.getMessage());
            return false;
        }
    }

    // Wrapper methods that route to SQL or flat-file
    private boolean setUnlockedSlots(UUID playerId, int slots) {
        // Under flat files the result is always true, because the writer logs I/O errors instead
        // of reporting them; removeCartFromGarage routes the same way.
        if (storageType == StorageType.SQL && databaseManager.isEnabled()) {
            return setUnlockedSlotsSQL(playerId, slots);
        } else {
            setUnlockedSlotsFlatFile(playerId, slots);
            return true;
        }
    }

    /**
     * Creates the playerdata folder on first use. The whole file is loaded and saved, so the carts
     * section stays intact while only unlocked-slots changes.
     */
    private void setUnlockedSlotsFlatFile(UUID playerId, int slots) {
        File garageFolder = new File(plugin.getDataFolder(), "garage/playerdata");
        if (!garageFolder.exists()) {
            garageFolder.mkdirs();
        }

        File garageFile = new File(garageFolder, playerId + ".yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(garageFile);
        config.set("unlocked-slots", slots);

        try {
            config.save(garageFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save unlocked slots: " + e.getMessage());
        }
    }

    private List<GarageCart> getGarageCarts(UUID playerId) {
        if (storageType == StorageType.SQL && databaseManager.isEnabled()) {
            return getGarageCartsSQL(playerId);
        } else {
            return getGarageCartsFlatFile(playerId);
        }
    }

    /**
     * Each key under "carts" is the 0-based slot index and its value is the serialized item. A
     * missing file gives an empty list.
     */
    private List<GarageCart> getGarageCartsFlatFile(UUID playerId) {
        List<GarageCart> carts = new ArrayList<>();
        File garageFile = new File(plugin.getDataFolder(), "garage/playerdata/" + playerId + ".yml");
        if (!garageFile.exists()) return carts;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(garageFile);
        if (config.contains("carts")) {
            for (String key : config.getConfigurationSection("carts").getKeys(false)) {
                // Keys are parsed as integers, so a non-numeric key under carts throws
                // NumberFormatException out of this method.
                int slotIndex = Integer.parseInt(key);
                String cartData = config.getString("carts." + key);
                carts.add(new GarageCart(playerId, slotIndex, cartData));
            }
        }

        return carts;
    }

    private void saveGarageCart(GarageCart cart) {
        if (storageType == StorageType.SQL && databaseManager.isEnabled()) {
            saveGarageCartSQL(cart);
        } else {
            saveGarageCartFlatFile(cart);
        }
    }

    /**
     * Writes one cart under carts.<slotIndex>, replacing whatever that slot held. Other slots and
     * unlocked-slots in the file stay as they were.
     */
    private void saveGarageCartFlatFile(GarageCart cart) {
        File garageFolder = new File(plugin.getDataFolder(), "garage/playerdata");
        if (!garageFolder.exists()) {
            garageFolder.mkdirs();
        }

        File garageFile = new File(garageFolder, cart.playerId + ".yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(garageFile);
        config.set("carts." + cart.slotIndex, cart.cartData);

        try {
            config.save(garageFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save garage cart: " + e.getMessage());
        }
    }

    private boolean removeCartFromGarage(UUID playerId, int slotIndex) {
        if (storageType == StorageType.SQL && databaseManager.isEnabled()) {
            return removeCartFromGarageSQL(playerId, slotIndex);
        } else {
            removeCartFromGarageFlatFile(playerId, slotIndex);
            return true;
        }
    }

    private void removeCartFromGarageFlatFile(UUID playerId, int slotIndex) {
        File garageFile = new File(plugin.getDataFolder(), "garage/playerdata/" + playerId + ".yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(garageFile);
        // Setting a path to null in a Bukkit configuration deletes the key, so the slot disappears
        // from the carts section.
        config.set("carts." + slotIndex, null);

        try {
            config.save(garageFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to remove garage cart: " + e.getMessage());
        }
    }

    /**
     * ItemStack is configuration-serializable, so the YAML text holds the full item under the
     * "item" key and deserializeCartItem can rebuild it.
     */
    private String serializeCartItem(ItemStack item) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("item", item);
        return config.saveToString();
    }

    private ItemStack deserializeCartItem(String data) {
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(data);
            // Any parse error is caught and logged, returning null. Text without an "item" key
            // also gives null, and callers treat null as nothing to show.
            return config.getItemStack("item");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to deserialize cart item: " + e.getMessage());
            return null;
        }
    }

    /**
     * Cancels the sync timer and empties all GUI and lock state, then cleans up the upgrade
     * handler. Players still looking at a garage afterwards are no longer tracked.
     */
    public void cleanup() {
        if (garageSyncTask != null) {
            garageSyncTask.cancel();
        }
        openGarages.clear();
        garageViewers.clear();
        cartSpawnLocks.clear();
        lastGarageCheck.clear();
        openMenuType.clear();
        if (upgradeHandler != null) {
            upgradeHandler.cleanup();
        }
    }

    /**
     * One stored cart: the owner's UUID, a 0-based slot index and the YAML text produced by
     * serializeCartItem.
     */
    private static class GarageCart {
        UUID playerId;
        int slotIndex;
        String cartData;

        GarageCart(UUID playerId, int slotIndex, String cartData) {
            this.playerId = playerId;
            this.slotIndex = slotIndex;
            this.cartData = cartData;
        }
    }

    /**
     * Requirement for one slot. A null material means no item is asked for; amount 0 means one
     * item must be held but none is consumed; a cost of 0 or less means free. The custom-model and
     * name fields narrow which items count, through CustomItemUtil.
     */
    private static class SlotUnlockRequirement {
        Material material;
        int amount;
        double cost;
        int cmdInt;
        String cmdString;
        String customName;

        SlotUnlockRequirement(Material material, int amount, double cost, int cmdInt, String cmdString, String customName) {
            this.material = material;
            this.amount = amount;
            this.cost = cost;
            this.cmdInt = cmdInt;
            this.cmdString = cmdString;
            this.customName = customName;
        }
    }

    public GarageUpgradeHandler getUpgradeHandler() {
        return upgradeHandler;
    }
}
