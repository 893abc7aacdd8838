/*
 * Tracks which paint colors each player owns for each cart model and sells new ones through a
 * chest menu, persisting ownership either to a SQL table or to a YAML file. The constructor loads
 * the color catalog from paint_colors.yml into an insertion-ordered map, decides the storage mode,
 * then fills the in-memory ownership map from that store, with entries written as
 * "modelBase_colorName". Opening the menu records the model being browsed in openPaintMenus; the
 * click handler reads that entry to know what to buy, and the close handler removes it. Purchases
 * update memory first, then write either one upserted SQL row or the whole YAML file.
 */
package com.cysaro.freecarts;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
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
import org.bukkit.persistence.PersistentDataType;

/**
 * Paint color ownership system with colors loaded from paint_colors.yml.
 * Supports both database and YAML storage for ownership data.
 * 
 * FEATURES:
 * - Colors other than owned ones must be purchased through the paint menu
 * - When a player opens the paint menu, their current color is automatically marked as owned
 * - Admins bypass all paint restrictions
 */
public class PaintOwnershipHandler implements Listener {
    
    private final FreeCarts plugin;
    /**
     * May be null; purchaseColor then skips charging, so every color unlocks for free.
     */
    private final Economy economy;
    private final DatabaseManager databaseManager;
    
    // Player paint ownership tracking
    private final Map<UUID, Set<String>> playerOwnedPaints;
    
    // Paint color information loaded from paint_colors.yml
    private final Map<String, PaintColorInfo> paintColors;
    
    // Open paint menu tracking
    private final Map<UUID, String> openPaintMenus;
    
    // YAML storage for paint ownership
    private final File paintsFile;
    
    // Configuration
    private boolean useDatabase;
    
    /**
     * Call order matters: useDatabase is false until loadConfig runs, and the storage branch below
     * reads it.
     */
    public PaintOwnershipHandler(FreeCarts plugin, Economy economy, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.economy = economy;
        this.databaseManager = databaseManager;
        this.playerOwnedPaints = new HashMap<>();
        this.paintColors = new LinkedHashMap<>(); // Preserve order
        this.openPaintMenus = new HashMap<>();
        // Its parent folders may not exist yet; saveOwnedPaintsToYAML creates them before writing.
        this.paintsFile = new File(plugin.getDataFolder(), "models/carts/player-owned-paints.yml");
        
        loadPaintColors();
        loadConfig();
        
        // SQL is used only when the config asks for it and the manager reports enabled; otherwise
        // ownership comes from YAML.
        if (useDatabase && databaseManager.isEnabled()) {
            initializeDatabase();
            loadOwnedPaintsFromSQL();
        } else {
            loadOwnedPaintsFromYAML();
        }
    }
    
    private void loadConfig() {
        // Both settings must agree, e.g. enabled true with storage-type "SQL" gives true
        // (case-insensitive), but enabled true with "yaml" gives false.
        this.useDatabase = plugin.getConfig().getBoolean("freecarts.database.enabled", false) &&
                          plugin.getConfig().getString("freecarts.database.storage-type", "yaml").equalsIgnoreCase("sql");
    }

    private void loadPaintColors() {
        File colorsFile = new File(plugin.getDataFolder(), "models/carts/paint_colors.yml");
        if (!colorsFile.exists()) {
            // Copies the bundled default only when the file is missing; false keeps an existing
            // file from being overwritten.
            plugin.saveResource("models/carts/paint_colors.yml", false);
        }
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(colorsFile);
        
        // Without a colors section the map stays empty and the menu shows only the close button.
        if (config.contains("colors")) {
            for (String colorName : config.getConfigurationSection("colors").getKeys(false)) {
                String path = "colors." + colorName;
                
                // Missing keys fall back to defaults: white hex, the key itself as display name,
                // cost 1000, material CONCRETE.
                String hexColor = config.getString(path + ".hex", "#FFFFFF");
                String displayName = config.getString(path + ".display-name", colorName);
                double cost = config.getDouble(path + ".cost", 1000.0);
                String materialName = config.getString(path + ".material", "CONCRETE");
                
                Material material;
                try {
                    // The color key is tried as a prefix first, e.g. "red" with "concrete" gives
                    // RED_CONCRETE; only if that constant does not exist is the material name used
                    // alone.
                    material = Material.valueOf(colorName.toUpperCase() + "_" + materialName.toUpperCase());
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from this second lookup is not caught here and
                    // leaves the constructor.
                    material = Material.valueOf(materialName.toUpperCase());
                }
                
                // Keyed by the config key exactly as written, which is also the id purchaseColor
                // looks up and the value stored on menu items.
                paintColors.put(colorName, new PaintColorInfo(colorName, displayName, hexColor, cost, material));
            }
        } else {
            plugin.getLogger().warning("paint_colors.yml exists but has no 'colors' section!");
        }
    }
    
    private void initializeDatabase() {
        if (!databaseManager.isEnabled()) return;
        
        try (Connection conn = databaseManager.getConnection();
             Statement stmt = conn.createStatement()) {
            
            // The composite primary key allows one row per player, model and color, which is what
            // the ON DUPLICATE KEY clause in savePaintToSQL relies on.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + databaseManager.getTableName("owned_paints") + "` (" +
                "`player_uuid` VARCHAR(36) NOT NULL," +
                "`model_base` VARCHAR(64) NOT NULL," +
                "`color_name` VARCHAR(32) NOT NULL," +
                "`purchased_at` TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                "PRIMARY KEY (`player_uuid`, `model_base`, `color_name`)," +
                "INDEX `idx_player` (`player_uuid`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            
            plugin.getLogger().info("Paint ownership table initialized");
        } catch (SQLException e) {
            // A failure is only logged; the constructor still goes on to load from the same table.
            plugin.getLogger().severe("Failed to initialize paint ownership table: " + e.getMessage());
        }
    }
    
    private void loadOwnedPaintsFromYAML() {
        if (!paintsFile.exists()) {
            // No file simply means no player owns any paint yet.
            return;
        }
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(paintsFile);
        
        // Top-level keys are player UUID strings, each with an owned_paints list already in
        // "modelBase_colorName" form.
        for (String playerUuidStr : config.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(playerUuidStr);
                Set<String> ownedPaints = new HashSet<>();
                
                List<String> paints = config.getStringList(playerUuidStr + ".owned_paints");
                ownedPaints.addAll(paints);
                
                // Replaces any earlier set for the player, since each UUID key appears once in the
                // file.
                playerOwnedPaints.put(playerId, ownedPaints);
                
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid player UUID in paint ownership: " + playerUuidStr);
            }
        }
    }
    
    private void loadOwnedPaintsFromSQL() {
        // Every row is read at startup, so the whole table is held in memory afterwards.
        String sql = "SELECT player_uuid, model_base, color_name FROM `" + 
                     databaseManager.getTableName("owned_paints") + "`";
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                UUID playerId = UUID.fromString(rs.getString("player_uuid"));
                String modelBase = rs.getString("model_base");
                String colorName = rs.getString("color_name");
                
                // Rebuilds the same key format used in YAML and by hasColorUnlocked, e.g. model
                // "cart" and color "red" give "cart_red".
                playerOwnedPaints.computeIfAbsent(playerId, k -> new HashSet<>())
                                .add(modelBase + "_" + colorName);
            }
            
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load paint ownership from SQL: " + e.getMessage());
        }
    }
    
    private void saveOwnedPaintsToYAML() {
        // A fresh configuration is filled from memory, so each save rewrites the entire file to
        // mirror the map.
        YamlConfiguration config = new YamlConfiguration();
        
        for (Map.Entry<UUID, Set<String>> entry : playerOwnedPaints.entrySet()) {
            String playerUuidStr = entry.getKey().toString();
            List<String> paintsList = new ArrayList<>(entry.getValue());
            
            // The player name is written only for reading the file by hand; the loader ignores it.
            config.set(playerUuidStr + ".player_name", Bukkit.getOfflinePlayer(entry.getKey()).getName());
            config.set(playerUuidStr + ".owned_paints", paintsList);
        }
        
        try {
            paintsFile.getParentFile().mkdirs();
            config.save(paintsFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save paint ownership: " + e.getMessage());
        }
    }
    
    private void savePaintToSQL(UUID playerId, String modelBase, String colorName) {
        // Re-inserting an existing player, model and color triple refreshes purchased_at instead
        // of failing on the primary key.
        String sql = "INSERT INTO `" + databaseManager.getTableName("owned_paints") + 
                    "` (player_uuid, model_base, color_name) VALUES (?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE purchased_at = CURRENT_TIMESTAMP";
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerId.toString());
            stmt.setString(2, modelBase);
            stmt.setString(3, colorName);
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save paint to SQL: " + e.getMessage());
        }
    }
    
    /**
     * Checks if a player can use a specific color variant
     */
    public boolean hasColorUnlocked(UUID playerId, String modelBase, String colorName) {
        // getPlayer returns null for offline players, so the admin bypass applies only while the
        // player is online.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.hasPermission("freecarts.admin")) {
            return true;
        }
        
        Set<String> ownedPaints = playerOwnedPaints.get(playerId);
        return ownedPaints != null && ownedPaints.contains(modelBase + "_" + colorName);
    }
    
    /**
     * Purchases a color variant for a player through the menu system
     */
    public boolean purchaseColor(Player player, String modelBase, String colorName) {
        UUID playerId = player.getUniqueId();
        
        // Admins pass this check for every color, so they get the already-owned message and are
        // never charged.
        if (hasColorUnlocked(playerId, modelBase, colorName)) {
            player.sendMessage(plugin.getMessage("paint-already-owned"));
            return false;
        }
        
        // Price and validity depend on the color alone; the model only affects the ownership key.
        PaintColorInfo colorInfo = paintColors.get(colorName);
        if (colorInfo == null) {
            player.sendMessage(plugin.getMessage("invalid-color"));
            return false;
        }
        
        // Charging happens only with an economy and a positive cost; the balance check comes
        // before the withdrawal.
        if (economy != null && colorInfo.cost > 0) {
            if (!economy.has(player, colorInfo.cost)) {
                player.sendMessage(plugin.getMessage("paint-cannot-afford", "cost", 
                                                    String.valueOf(colorInfo.cost)));
                return false;
            }
            economy.withdrawPlayer(player, colorInfo.cost);
        }
        
        // Memory is updated before the write, so the unlock takes effect even if persisting fails
        // and is only logged.
        playerOwnedPaints.computeIfAbsent(playerId, k -> new HashSet<>())
                        .add(modelBase + "_" + colorName);
        
        // SQL adds one row, while YAML rewrites the whole file from the map just updated.
        if (useDatabase && databaseManager.isEnabled()) {
            savePaintToSQL(playerId, modelBase, colorName);
        } else {
            saveOwnedPaintsToYAML();
        }
        
        player.sendMessage(plugin.getMessage("paint-purchased", "color", colorInfo.displayName, 
                                           "cost", String.valueOf(colorInfo.cost)));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        
        return true;
    }
    
    /**
     * Opens the paint purchase menu, built from the loaded paint colors
     * 
     * @param player The player opening the menu
     * @param modelBase The base model name
     * @param currentColorVariant The player's current color variant (to mark as owned if needed)
     */
    public void openPaintPurchaseMenu(Player player, String modelBase, String currentColorVariant) {
        // 54 slots are six rows of nine; the title doubles as the menu's identity in both event
        // handlers.
        Inventory menu = Bukkit.createInventory(null, 54, plugin.getMessage("paint-buy-colors"));
        
        UUID playerId = player.getUniqueId();
        boolean isAdmin = player.hasPermission("freecarts.admin");
        
        // Mark player's current variant as owned if they don't own it yet
        if (currentColorVariant != null && !currentColorVariant.isEmpty()) {
            // Admins always count as unlocked, so no auto-unlock entry is ever recorded for them.
            if (!hasColorUnlocked(playerId, modelBase, currentColorVariant)) {
                playerOwnedPaints.computeIfAbsent(playerId, k -> new HashSet<>())
                                .add(modelBase + "_" + currentColorVariant);
                
                if (useDatabase && databaseManager.isEnabled()) {
                    savePaintToSQL(playerId, modelBase, currentColorVariant);
                } else {
                    saveOwnedPaintsToYAML();
                }
                
                plugin.getLogger().info("Auto-unlocked " + currentColorVariant + 
                                      " for " + player.getName() + " (current cart variant)");
            }
        }
        
        // Colors fill the inner seven columns of rows two to five: 10–16, 19–25, 28–34 and 37–43,
        // leaving room for 28 entries.
        int slot = 10;
        for (Map.Entry<String, PaintColorInfo> entry : paintColors.entrySet()) {
            String colorName = entry.getKey();
            PaintColorInfo info = entry.getValue();
            
            boolean isOwned = hasColorUnlocked(playerId, modelBase, colorName);
            // equalsIgnoreCase returns false for a null argument, so reopening with null marks no
            // color as current.
            boolean isCurrentVariant = colorName.equalsIgnoreCase(currentColorVariant);
            
            ItemStack item = new ItemStack(info.material);
            ItemMeta meta = item.getItemMeta();
            
            String displayName;
            // The current variant is checked before ownership, so it gets the "(Current)" suffix
            // rather than the plain owned label.
            if (isCurrentVariant) {
                displayName = plugin.translateColors("&a✔ " + info.displayName + " &7(Current)");
            } else if (isOwned) {
                displayName = plugin.translateColors("&a✔ " + info.displayName);
            } else {
                displayName = plugin.translateColors("&e" + info.displayName);
            }
            meta.setDisplayName(displayName);
            
            List<String> lore = new ArrayList<>();
            // Admins see the owned text on every color, ahead of the current-variant and price
            // lines.
            if (isAdmin) {
                lore.add(plugin.getMessage("paint-owned-colors"));
            } else if (isCurrentVariant) {
                lore.add(plugin.getMessage("paint-current-color"));
            } else if (isOwned) {
                lore.add(plugin.getMessage("paint-owned-colors"));
            } else {
                lore.add(plugin.getMessage("paint-buy-cost", "cost", String.valueOf(info.cost)));
                lore.add("");
                lore.add(plugin.getMessage("paint-click-to-buy"));
            }
            
            meta.setLore(lore);
            
            NamespacedKey colorKey = new NamespacedKey(plugin, "paint_color");
            // Storing the color id on the item lets the click handler find it without parsing the
            // colored display name.
            meta.getPersistentDataContainer().set(colorKey, PersistentDataType.STRING, colorName);
            
            item.setItemMeta(meta);
            menu.setItem(slot, item);
            
            // Skip the border columns of the menu
            slot++;
            if (slot == 17) slot = 19;
            if (slot == 26) slot = 28;
            if (slot == 35) slot = 37;
            // Example trace: after the item at 43 the slot becomes 44 and the loop stops, so
            // colors beyond the 28th are not shown.
            if (slot == 44) break;
        }
        
        ItemStack closeButton = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeButton.getItemMeta();
        closeMeta.setDisplayName(plugin.getMessage("main-gui-close-button"));
        closeButton.setItemMeta(closeMeta);
        // Slot 49 is the middle of the bottom row, outside the grid filled above.
        menu.setItem(49, closeButton);
        
        // Stored after building so the click handler knows which model a clicked color belongs to.
        openPaintMenus.put(playerId, modelBase);
        player.openInventory(menu);
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        // Any inventory whose title equals this message is treated as the paint menu.
        if (!title.equals(plugin.getMessage("paint-buy-colors"))) return;
        
        // Cancelling every click in the menu stops players from taking or moving the display
        // items.
        event.setCancelled(true);
        
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        
        // The close button is recognized by its material alone.
        if (clicked.getType() == Material.BARRIER) {
            player.closeInventory();
            return;
        }
        
        NamespacedKey colorKey = new NamespacedKey(plugin, "paint_color");
        if (!clicked.getItemMeta().getPersistentDataContainer().has(colorKey, PersistentDataType.STRING)) {
            return;
        }
        
        String colorName = clicked.getItemMeta().getPersistentDataContainer()
                                 .get(colorKey, PersistentDataType.STRING);
        
        String modelBase = openPaintMenus.get(player.getUniqueId());
        // With no recorded model the purchase target is unknown, so the menu is closed instead.
        if (modelBase == null) {
            player.closeInventory();
            return;
        }
        
        // On failure purchaseColor has already messaged the player, and the menu stays open as it
        // was.
        if (purchaseColor(player, modelBase, colorName)) {
            // Refresh menu with no current variant (already purchased)
            player.closeInventory();
            // Closing fires onInventoryClose and drops the tracked model; reopening one tick later
            // records it again, and null skips auto-unlock and the current marker.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                openPaintPurchaseMenu(player, modelBase, null);
            }, 1L);
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        String title = event.getView().getTitle();
        
        if (title.equals(plugin.getMessage("paint-buy-colors"))) {
            // Dropping the entry means a late click without a reopened menu finds no model and
            // closes.
            openPaintMenus.remove(player.getUniqueId());
        }
    }
    
    public void cleanup() {
        // In SQL mode each unlock is written as it happens, so only the YAML file needs a final
        // flush.
        if (!useDatabase) {
            saveOwnedPaintsToYAML();
        }
        // Clears both maps after saving, so ownership data lives only in storage until it is
        // loaded again.
        playerOwnedPaints.clear();
        openPaintMenus.clear();
    }
    
    /**
     * Immutable description of one catalog color built in loadPaintColors; hexColor is kept
     * alongside the material used for the menu icon.
     */
    public static class PaintColorInfo {
        public final String id;
        public final String displayName;
        public final String hexColor;
        public final double cost;
        public final Material material;
        
        public PaintColorInfo(String id, String displayName, String hexColor, double cost, Material material) {
            this.id = id;
            this.displayName = displayName;
            this.hexColor = hexColor;
            this.cost = cost;
            this.material = material;
        }
    }
}
