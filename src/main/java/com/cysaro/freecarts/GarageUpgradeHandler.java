/*
 * Tracks each player's garage upgrade level (0 up to 4) and runs the paid upgrade from one level
 * to the next. At construction, and again on reloadConfig, it reads the storage choice from the
 * plugin config and the per-level item and money requirements from a separate YAML file, writing
 * defaults if that file is missing. Levels are read from and written to either per-player YAML
 * files or an SQL table. upgradeGarage checks the next level's requirements, saves the new level,
 * and only then takes the items and money.
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.util.CustomItemUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Handles garage upgrade system with tiered features
 */
public class GarageUpgradeHandler {

    private final FreeCarts plugin;
    private final Economy economy;
    private final DatabaseManager databaseManager;

    /**
     * In-memory cache of levels by player. It is filled by YAML reads and by every write, but only
     * the YAML read path consults it.
     */
    private final Map<UUID, Integer> playerGarageLevels;

    /**
     * Requirements keyed by target level. Only keys 1 to 4 are ever added, and a level whose
     * section is absent from the file has no entry.
     */
    private final Map<Integer, GarageUpgradeRequirement> upgradeRequirements;

    private boolean upgradesEnabled;

    /**
     * Valid values are the constant names; the config string is upper-cased first, so "sql"
     * selects SQL, and an unknown string makes valueOf throw from the constructor or reloadConfig.
     */
    private GarageHandler.StorageType storageType;

    /**
     * Both maps must exist before loading, because loadUpgradeRequirements clears and fills the
     * requirement map.
     */
    public GarageUpgradeHandler(FreeCarts plugin, Economy economy, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.economy = economy;
        this.databaseManager = databaseManager;
        this.playerGarageLevels = new HashMap<>();
        this.upgradeRequirements = new HashMap<>();
        loadConfig();
        loadUpgradeRequirements();
    }

    private void loadConfig() {
        upgradesEnabled = plugin.getConfig().getBoolean("freecarts.garage.upgrades.enabled", true);
        String storageTypeStr = plugin.getConfig().getString("freecarts.database.storage-type", "yaml");
        storageType = GarageHandler.StorageType.valueOf(storageTypeStr.toUpperCase());
    }

    /**
     * Rebuilds the requirement map from garage/garage-upgrades.yml under the plugin data folder,
     * so removed levels disappear on reload.
     */
    private void loadUpgradeRequirements() {
        upgradeRequirements.clear();

        File upgradesFile = new File(plugin.getDataFolder(), "garage/garage-upgrades.yml");
        if (!upgradesFile.exists()) {
            createDefaultUpgradesConfig(upgradesFile);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(upgradesFile);

        for (int level = 1; level <= 4; level++) {
            String path = "garage-upgrades.level-" + level;
            if (config.contains(path)) {
                String materialName = config.getString(path + ".material", "");
                int amount = config.getInt(path + ".amount", 0);
                double cost = config.getDouble(path + ".cost", 0);
                String feature = config.getString(path + ".unlocks", "");

                Material material = null;
                // An empty name or "none" leaves material null, which upgradeGarage treats as no
                // item requirement; an unknown name is logged and also becomes null.
                if (materialName != null && !materialName.isEmpty() && !materialName.equalsIgnoreCase("none")) {
                    try {
                        material = Material.valueOf(materialName.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid material for garage level " + level + ": " + materialName);
                    }
                }

                int cmdInt = config.getInt(path + ".custom-model-data", CustomItemUtil.CMD_NONE);
                String cmdString = config.getString(path + ".custom-model-data-string", null);
                String customName = config.getString(path + ".custom-name", null);
                // A value of 0 is treated as "no custom model data"
                if (cmdInt == 0) cmdInt = CustomItemUtil.CMD_NONE;

                upgradeRequirements.put(level, new GarageUpgradeRequirement(material, amount, cost, feature,
                        cmdInt, cmdString, customName));
            }
        }
    }

    /**
     * Writes four default tiers with rising costs, from 5 iron blocks plus 1000 up to 2 netherite
     * blocks plus 10000. A save failure is only logged, and loading then continues with whatever
     * file exists.
     */
    private void createDefaultUpgradesConfig(File file) {
        try {
            file.getParentFile().mkdirs();
            YamlConfiguration config = new YamlConfiguration();

            config.set("garage-upgrades.level-1.material", "IRON_BLOCK");
            config.set("garage-upgrades.level-1.amount", 5);
            config.set("garage-upgrades.level-1.cost", 1000.0);
            config.set("garage-upgrades.level-1.unlocks", "Cart Renaming");

            config.set("garage-upgrades.level-2.material", "GOLD_BLOCK");
            config.set("garage-upgrades.level-2.amount", 5);
            config.set("garage-upgrades.level-2.cost", 2500.0);
            config.set("garage-upgrades.level-2.unlocks", "Name Color Customization");

            config.set("garage-upgrades.level-3.material", "DIAMOND_BLOCK");
            config.set("garage-upgrades.level-3.amount", 3);
            config.set("garage-upgrades.level-3.cost", 5000.0);
            config.set("garage-upgrades.level-3.unlocks", "Custom Lore");

            config.set("garage-upgrades.level-4.material", "NETHERITE_BLOCK");
            config.set("garage-upgrades.level-4.amount", 2);
            config.set("garage-upgrades.level-4.cost", 10000.0);
            config.set("garage-upgrades.level-4.unlocks", "Paint Customization");

            config.save(file);
            plugin.getLogger().info("Created default garage upgrades config");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to create garage upgrades config: " + e.getMessage());
        }
    }

    public void reloadConfig() {
        loadConfig();
        loadUpgradeRequirements();
    }

    public boolean isUpgradesEnabled() {
        return upgradesEnabled;
    }

    /**
     * The SQL path is used only when SQL is configured and the database manager reports it is
     * enabled; otherwise YAML is used even if SQL was configured. A player with no stored data is
     * level 0.
     */
    public int getGarageLevel(UUID playerId) {
        if (storageType == GarageHandler.StorageType.SQL && databaseManager.isEnabled()) {
            return getGarageLevelSQL(playerId);
        } else {
            return getGarageLevelYAML(playerId);
        }
    }

    /**
     * The first read for a player loads garage/playerdata/<uuid>.yml and caches the result; later
     * calls return the cached value without touching disk. A missing file returns 0 and is not
     * cached.
     */
    private int getGarageLevelYAML(UUID playerId) {
        if (playerGarageLevels.containsKey(playerId)) {
            return playerGarageLevels.get(playerId);
        }

        File garageFile = new File(plugin.getDataFolder(), "garage/playerdata/" + playerId + ".yml");
        if (!garageFile.exists()) {
            return 0;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(garageFile);
        int level = config.getInt("garage-level", 0);
        playerGarageLevels.put(playerId, level);
        return level;
    }

    /**
     * The table name is inserted between backticks, while the player id is bound as a parameter. A
     * missing row means level 0.
     */
    private int getGarageLevelSQL(UUID playerId) {
        String sql = "SELECT garage_level FROM `" + databaseManager.getTableName("garage_slots") + "` WHERE player_uuid = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("garage_level");
                } else {
                    return 0;
                }
            }
        } catch (SQLException e) {
            // A database error reports level -1, so the player appears unupgraded and cannot
            // upgrade until the query succeeds.
            plugin.getLogger().warning("Failed to get garage level from SQL: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Loads the existing player file before setting the key, so other keys in it are kept. An
     * empty config results if the file does not exist yet.
     */
    private void setGarageLevelYAML(UUID playerId, int level) {
        playerGarageLevels.put(playerId, level);

        File garageFolder = new File(plugin.getDataFolder(), "garage/playerdata");
        if (!garageFolder.exists()) {
            garageFolder.mkdirs();
        }

        File garageFile = new File(garageFolder, playerId + ".yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(garageFile);
        config.set("garage-level", level);

        try {
            config.save(garageFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save garage level: " + e.getMessage());
        }
    }

    /**
     * The upsert creates a row with one unlocked slot for a new player. When the row conflicts
     * with an existing key, only garage_level changes, leaving unlocked_slots as it was.
     */
    private boolean setGarageLevelSQL(UUID playerId, int level) {
        // Update or insert garage slot record with garage level
        String sql = "INSERT INTO `" + databaseManager.getTableName("garage_slots") +
                "` (player_uuid, garage_level, unlocked_slots) VALUES (?, ?, 1) ON DUPLICATE KEY UPDATE garage_level = ?";

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerId.toString());
            stmt.setInt(2, level);
            stmt.setInt(3, level);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to set garage level in SQL: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns false only when the SQL write fails. A YAML save failure is logged inside
     * setGarageLevelYAML but still reports success here.
     */
    public boolean setGarageLevel(UUID playerId, int level) {
        if (storageType == GarageHandler.StorageType.SQL && databaseManager.isEnabled()) {
            if (!setGarageLevelSQL(playerId, level)) return false;
        } else {
            setGarageLevelYAML(playerId, level);
        }
        // Update cache
        playerGarageLevels.put(playerId, level);
        return true;
    }

    /**
     * Example: level 3 needs key 4 to be configured; level 4 always returns false. A failed SQL
     * read gives -1, which looks up key 0, which is never present, so the result is false.
     */
    public boolean canUpgrade(UUID playerId) {
        int currentLevel = getGarageLevel(playerId);
        return currentLevel < 4 && upgradeRequirements.containsKey(currentLevel + 1);
    }

    /**
     * Every check runs before anything is changed, and each failure sends its own message and
     * returns false.
     */
    public boolean upgradeGarage(Player player) {
        UUID playerId = player.getUniqueId();
        int currentLevel = getGarageLevel(playerId);
        // A negative level comes only from a failed SQL read, so the upgrade stops rather than
        // treating the player as level 0.
        if (currentLevel < 0) {
            player.sendMessage(plugin.getMessage("garage-upgrade-failed"));
            return false;
        }
        int nextLevel = currentLevel + 1;

        if (nextLevel > 4) {
            player.sendMessage(plugin.getMessage("garage-level-maxed"));
            return false;
        }

        GarageUpgradeRequirement req = upgradeRequirements.get(nextLevel);
        if (req == null) {
            player.sendMessage(plugin.getMessage("garage-upgrade-req-not-config"));
            return false;
        }

        if (req.material != null) {
            // An amount of 0 or less still requires holding one matching item, but the removal
            // step below takes nothing in that case.
            int checkAmount = req.amount > 0 ? req.amount : 1;
            if (!CustomItemUtil.hasEnough(player, req.material, req.cmdInt, req.cmdString, checkAmount)) {
                player.sendMessage(plugin.getMessage("garage-upgrade-need-material",
                        "amount", String.valueOf(checkAmount),
                        "material", CustomItemUtil.formatRequirement(req.material, req.cmdInt, req.cmdString, req.customName)));
                return false;
            }
        }

        // Without an economy provider the money cost is skipped entirely, both here and at
        // withdrawal.
        if (req.cost > 0 && economy != null) {
            if (!economy.has(player, req.cost)) {
                player.sendMessage(plugin.getMessage("garage-upgrade-need-money",
                        "cost", String.valueOf(req.cost)));
                return false;
            }
        }

        // The level is saved before items and money are taken, so a failed save leaves the
        // player's inventory and balance untouched.
        if (!setGarageLevel(playerId, nextLevel)) {
            player.sendMessage(plugin.getMessage("garage-upgrade-failed"));
            return false;
        }
        if (req.material != null && req.amount > 0) {
            CustomItemUtil.removeItems(player, req.material, req.cmdInt, req.cmdString, req.amount);
        }
        if (req.cost > 0 && economy != null) {
            economy.withdrawPlayer(player, req.cost);
        }

        player.sendMessage(plugin.getMessage("garage-upgraded",
                "level", String.valueOf(nextLevel),
                "feature", req.featureName));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);

        return true;
    }

    /**
     * Example: a player at level 2 has RENAME and COLOR but not LORE or PAINT. A failed SQL read
     * (-1) unlocks nothing.
     */
    public boolean hasFeatureUnlocked(UUID playerId, GarageFeature feature) {
        int level = getGarageLevel(playerId);
        return level >= feature.requiredLevel;
    }

    /**
     * Returns null at level 4, for an unconfigured next level, or after a failed SQL read.
     */
    public GarageUpgradeRequirement getNextUpgradeRequirement(UUID playerId) {
        int currentLevel = getGarageLevel(playerId);
        return upgradeRequirements.get(currentLevel + 1);
    }

    /**
     * Only drops cached YAML levels; nothing is written, because every write already saved its
     * value.
     */
    public void cleanup() {
        playerGarageLevels.clear();
    }

    /**
     * Required levels are fixed here and independent of the "unlocks" text in the upgrades file,
     * which is only shown in the success message.
     */
    public enum GarageFeature {
        RENAME(1, "Cart Renaming"),
        COLOR(2, "Name Color"),
        LORE(3, "Custom Lore"),
        PAINT(4, "Paint Customization");

        public final int requiredLevel;
        public final String displayName;

        GarageFeature(int requiredLevel, String displayName) {
            this.requiredLevel = requiredLevel;
            this.displayName = displayName;
        }
    }

    /**
     * Immutable requirement for reaching one level. A null material means no items are needed, and
     * a cost of 0 or less means no money.
     */
    public static class GarageUpgradeRequirement {
        public final Material material;
        public final int amount;
        public final double cost;
        public final String featureName;
        public final int cmdInt;
        public final String cmdString;
        public final String customName;

        public GarageUpgradeRequirement(Material material, int amount, double cost, String featureName,
                                        int cmdInt, String cmdString, String customName) {
            this.material = material;
            this.amount = amount;
            this.cost = cost;
            this.featureName = featureName;
            this.cmdInt = cmdInt;
            this.cmdString = cmdString;
            this.customName = customName;
        }

    }

    public enum StorageType {
        YAML,
        SQL
    }
}
