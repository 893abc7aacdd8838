/*
 * Copies garage data in either direction between the SQL tables reached through the database
 * manager and per-player YAML files under garage/playerdata in the plugin data folder. Export
 * reads all slot rows and then all cart rows, and each row rewrites one player's file. Import
 * reads every .yml file in that folder and upserts its slot count and each of its carts into the
 * tables. A run stops early only when the database is off, a query cannot run or there is nothing
 * to import; otherwise single player or cart failures are gathered into a MigrationResult and the
 * run goes on.
 */
package com.cysaro.freecarts;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

public class DataMigrationHandler {
    
    /**
     * Supplies the data folder that both directions resolve garage/playerdata against.
     */
    private final FreeCarts plugin;
    /**
     * Must report enabled for either direction to start. It also supplies the table names and a
     * fresh connection for each query.
     */
    private final DatabaseManager databaseManager;
    
    public DataMigrationHandler(FreeCarts plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }
    
    /**
     * Outcome of one migration run. success is false only when the run cannot start or an export
     * query fails. Single player or cart failures leave it true and are added to errors.
     */
    public static class MigrationResult {
        public final boolean success;
        public final String message;
        public final List<String> errors;
        
        /**
         * Gives an empty, mutable error list, so hasErrors returns false for these results.
         */
        public MigrationResult(boolean success, String message) {
            this(success, message, new ArrayList<>());
        }
        
        public MigrationResult(boolean success, String message, List<String> errors) {
            this.success = success;
            this.message = message;
            this.errors = errors;
        }
        
        public boolean hasErrors() {
            return !errors.isEmpty();
        }
    }
    
    /**
     * Slots are exported before carts. Each write loads the player's existing file, sets one key
     * and saves, so that player's cart entries end up in the same file beside the unlocked-slots
     * value.
     */
    public MigrationResult exportToYAML() {
        if (!databaseManager.isEnabled()) {
            return new MigrationResult(false, "Database is not enabled!");
        }
        
        int playerCount = 0;
        int cartCount = 0;
        List<String> errors = new ArrayList<>();
        
        try {
            // Get all players with garage slots from database
            String slotQuery = "SELECT player_uuid, unlocked_slots FROM " + 
                databaseManager.getTableName("garage_slots");
            
            // Each query opens its own connection. Try-with-resources closes the result set,
            // statement and connection even when a row fails partway.
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(slotQuery);
                 ResultSet rs = stmt.executeQuery()) {
                
                while (rs.next()) {
                    String playerUuid = rs.getString("player_uuid");
                    int unlockedSlots = rs.getInt("unlocked_slots");
                    
                    // A failing row is recorded and skipped so the other players are still
                    // exported. playerCount counts only rows whose file was saved.
                    try {
                        exportPlayerSlots(playerUuid, unlockedSlots);
                        playerCount++;
                    } catch (Exception e) {
                        errors.add("Failed to export slots for " + playerUuid + ": " + e.getMessage());
                    }
                }
            }
            
            // Get all garage carts from database
            String cartQuery = "SELECT player_uuid, slot_index, cart_data FROM " + 
                databaseManager.getTableName("garage_carts");
            
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(cartQuery);
                 ResultSet rs = stmt.executeQuery()) {
                
                while (rs.next()) {
                    String playerUuid = rs.getString("player_uuid");
                    int slotIndex = rs.getInt("slot_index");
                    String cartData = rs.getString("cart_data");
                    
                    try {
                        exportPlayerCart(playerUuid, slotIndex, cartData);
                        cartCount++;
                    } catch (Exception e) {
                        errors.add("Failed to export cart for " + playerUuid + " slot " + slotIndex + ": " + e.getMessage());
                    }
                }
            }
            
            // Example: 3 slot rows saved, 5 cart rows saved and 2 failed rows give "Exported 3
            // players and 5 carts to YAML with 2 errors".
            String message = "Exported " + playerCount + " players and " + cartCount + " carts to YAML";
            if (!errors.isEmpty()) {
                message += " with " + errors.size() + " errors";
            }
            
            return new MigrationResult(true, message, errors);
            
        } catch (SQLException e) {
            return new MigrationResult(false, "SQL error during export: " + e.getMessage());
        }
    }
    
    /**
     * Needs the database enabled and at least one .yml file. Past those checks it always returns
     * success, with each failure listed in errors.
     */
    public MigrationResult importFromYAML() {
        if (!databaseManager.isEnabled()) {
            return new MigrationResult(false, "Database is not enabled!");
        }
        
        int playerCount = 0;
        int cartCount = 0;
        List<String> errors = new ArrayList<>();
        
        File garageFolder = new File(plugin.getDataFolder(), "garage/playerdata");
        if (!garageFolder.exists() || !garageFolder.isDirectory()) {
            return new MigrationResult(false, "No garage data found to import!");
        }
        
        // listFiles returns null when the folder cannot be read; the next check treats that the
        // same as an empty folder.
        File[] playerFiles = garageFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (playerFiles == null || playerFiles.length == 0) {
            return new MigrationResult(false, "No player garage files found!");
        }
        
        for (File playerFile : playerFiles) {
            // The player UUID is the file name without its extension, e.g. "abc.yml" gives "abc".
            String playerUuid = playerFile.getName().replace(".yml", "");
            
            try {
                // Load player data from YAML
                YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
                
                // A file without unlocked-slots is imported as having 1 slot.
                int unlockedSlots = config.getInt("unlocked-slots", 1);
                
                // Import slots to database
                importPlayerSlots(playerUuid, unlockedSlots);
                // The player is counted only after the slot upsert succeeds. An SQLException there
                // jumps to the outer catch, and none of that file's carts are imported.
                playerCount++;
                
                // Import carts to database
                if (config.contains("carts")) {
                    for (String slotKey : config.getConfigurationSection("carts").getKeys(false)) {
                        // The slot keys are the child keys that exportPlayerCart writes under
                        // carts. A key that is not a number throws outside the per-cart try, so
                        // the outer catch records the whole file and skips its remaining carts,
                        // even though the player was already counted.
                        int slotIndex = Integer.parseInt(slotKey);
                        String cartData = config.getString("carts." + slotKey);
                        
                        try {
                            importPlayerCart(playerUuid, slotIndex, cartData);
                            cartCount++;
                        } catch (Exception e) {
                            errors.add("Failed to import cart for " + playerUuid + " slot " + slotIndex + ": " + e.getMessage());
                        }
                    }
                }
                
            } catch (Exception e) {
                errors.add("Failed to process file " + playerFile.getName() + ": " + e.getMessage());
            }
        }
        
        String message = "Imported " + playerCount + " players and " + cartCount + " carts from YAML";
        if (!errors.isEmpty()) {
            message += " with " + errors.size() + " errors";
        }
        
        return new MigrationResult(true, message, errors);
    }
    
    /**
     * Loading the file first keeps the keys already in it, such as carts, and a missing file loads
     * as an empty configuration. A save failure is rethrown as an unchecked exception so the
     * per-row catch in exportToYAML records it.
     */
    private void exportPlayerSlots(String playerUuid, int unlockedSlots) {
        File garageFolder = new File(plugin.getDataFolder(), "garage/playerdata");
        if (!garageFolder.exists()) {
            garageFolder.mkdirs();
        }
        
        File playerFile = new File(garageFolder, playerUuid + ".yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        
        config.set("unlocked-slots", unlockedSlots);
        
        try {
            config.save(playerFile);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save YAML file: " + e.getMessage());
        }
    }
    
    private void exportPlayerCart(String playerUuid, int slotIndex, String cartData) {
        File garageFolder = new File(plugin.getDataFolder(), "garage/playerdata");
        if (!garageFolder.exists()) {
            garageFolder.mkdirs();
        }
        
        File playerFile = new File(garageFolder, playerUuid + ".yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        
        // The dotted path nests the value in a carts section keyed by the slot number, e.g. slot 2
        // is stored under carts as "2". importFromYAML reads that same shape back.
        config.set("carts." + slotIndex, cartData);
        
        try {
            config.save(playerFile);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save YAML file: " + e.getMessage());
        }
    }
    
    /**
     * A MySQL-style upsert: the row is inserted, or on a duplicate key unlocked_slots is
     * overwritten. The count is bound twice because the third placeholder belongs to the UPDATE
     * clause. The connection is opened per call and closed before returning.
     */
    private void importPlayerSlots(String playerUuid, int unlockedSlots) throws SQLException {
        String sql = "INSERT INTO " + databaseManager.getTableName("garage_slots") + 
            " (player_uuid, unlocked_slots) VALUES (?, ?) ON DUPLICATE KEY UPDATE unlocked_slots = ?";
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerUuid);
            stmt.setInt(2, unlockedSlots);
            stmt.setInt(3, unlockedSlots);
            stmt.executeUpdate();
        }
    }
    
    /**
     * The same upsert pattern: on a duplicate key only cart_data is replaced. cartData is bound to
     * both the inserted column and the UPDATE placeholder.
     */
    private void importPlayerCart(String playerUuid, int slotIndex, String cartData) throws SQLException {
        String sql = "INSERT INTO " + databaseManager.getTableName("garage_carts") + 
            " (player_uuid, slot_index, cart_data) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE cart_data = ?";
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerUuid);
            stmt.setInt(2, slotIndex);
            stmt.setString(3, cartData);
            stmt.setString(4, cartData);
            stmt.executeUpdate();
        }
    }
}
