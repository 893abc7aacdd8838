package com.cysaro.freecarts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

/**
 * MySQL/MariaDB connection pool for the SQL storage mode.
 * Settings come from freecarts.database.* in config.yml. With the database disabled (the
 * default) nothing connects and the handlers keep using their YAML files.
 *
 * Callers take a connection with getConnection() for each statement and close it afterwards,
 * which hands it back to the pool. The pool is shared by the main thread and async tasks.
 */
public class DatabaseManager {

    private final FreeCarts plugin;

    // Connection pool; null while not connected
    private volatile HikariDataSource dataSource;

    // Configuration
    private boolean configEnabled;
    private String storageType;
    private String host;
    private int port;
    private String database;
    private String username;
    private String password;
    private String tablePrefix;
    private int poolSize;

    public DatabaseManager(FreeCarts plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        configEnabled = plugin.getConfig().getBoolean("freecarts.database.enabled", false);
        storageType = plugin.getConfig().getString("freecarts.database.storage-type", "yaml");
        host = plugin.getConfig().getString("freecarts.database.host", "localhost");
        port = plugin.getConfig().getInt("freecarts.database.port", 3306);
        database = plugin.getConfig().getString("freecarts.database.database", "freecarts");
        username = plugin.getConfig().getString("freecarts.database.username", "root");
        password = plugin.getConfig().getString("freecarts.database.password", "");
        tablePrefix = plugin.getConfig().getString("freecarts.database.table-prefix", "freecarts_");
        poolSize = plugin.getConfig().getInt("freecarts.database.pool-size", 10);
    }

    /**
     * The raw config flag. isEnabled() also needs storage-type sql and a live pool.
     */
    public boolean isConfigEnabled() {
        return configEnabled;
    }

    public boolean isEnabled() {
        HikariDataSource ds = dataSource;
        return configEnabled && "sql".equalsIgnoreCase(storageType) && ds != null && !ds.isClosed();
    }

    /**
     * Opens the pool and creates the garage tables. On failure the error is logged and the
     * manager stays disconnected, so isEnabled() is false and the handlers fall back to YAML.
     */
    public void connect() {
        if (dataSource != null && !dataSource.isClosed()) {
            return;
        }

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("FreeCarts-Pool");
        // The MySQL driver is provided by the server
        hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hikariConfig.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        hikariConfig.setMaximumPoolSize(poolSize);

        HikariDataSource ds = null;
        try {
            ds = new HikariDataSource(hikariConfig);
            createTables(ds);
            dataSource = ds;
            plugin.getLogger().info("Connected to database " + host + ":" + port + "/" + database);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not connect to the database: " + e.getMessage());
            if (ds != null) {
                ds.close();
            }
            dataSource = null;
        }
    }

    /**
     * Creates the tables the garage handlers use. owned_paints is created by PaintOwnershipHandler.
     */
    private void createTables(HikariDataSource ds) throws SQLException {
        try (Connection conn = ds.getConnection();
             Statement stmt = conn.createStatement()) {

            // One row per player; garage_level defaults to 0 because some inserts leave it out
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + getTableName("garage_slots") + "` (" +
                "`player_uuid` VARCHAR(36) NOT NULL," +
                "`unlocked_slots` INT NOT NULL DEFAULT 1," +
                "`garage_level` INT NOT NULL DEFAULT 0," +
                "PRIMARY KEY (`player_uuid`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // cart_data holds a whole serialized ItemStack as YAML text
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + getTableName("garage_carts") + "` (" +
                "`player_uuid` VARCHAR(36) NOT NULL," +
                "`slot_index` INT NOT NULL," +
                "`cart_data` MEDIUMTEXT," +
                "PRIMARY KEY (`player_uuid`, `slot_index`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
    }

    /**
     * Adds the garage_level column to a garage_slots table made before garage levels existed.
     * Does nothing when not connected or when the column is already there.
     */
    public void migrateGarageLevel() {
        if (dataSource == null || dataSource.isClosed()) {
            return;
        }

        String table = getTableName("garage_slots");
        String checkSql = "SELECT COUNT(*) FROM information_schema.COLUMNS " +
                          "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?";
        try (Connection conn = getConnection()) {
            boolean hasColumn;
            try (PreparedStatement stmt = conn.prepareStatement(checkSql)) {
                stmt.setString(1, table);
                stmt.setString(2, "garage_level");
                try (ResultSet rs = stmt.executeQuery()) {
                    hasColumn = rs.next() && rs.getInt(1) > 0;
                }
            }

            if (!hasColumn) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate("ALTER TABLE `" + table + "` ADD COLUMN `garage_level` INT NOT NULL DEFAULT 0");
                }
                plugin.getLogger().info("Added garage_level column to " + table);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to migrate garage levels: " + e.getMessage());
        }
    }

    public Connection getConnection() throws SQLException {
        HikariDataSource ds = dataSource;
        if (ds == null || ds.isClosed()) {
            throw new SQLException("Database is not connected");
        }
        return ds.getConnection();
    }

    /**
     * Returns the plain table name (prefix + base), without backticks.
     */
    public String getTableName(String base) {
        return tablePrefix + base;
    }

    public boolean testConnection() {
        try (Connection conn = getConnection()) {
            return conn.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    public String getPoolStats() {
        HikariDataSource ds = dataSource;
        if (ds == null || ds.isClosed()) {
            return "Not connected";
        }
        HikariPoolMXBean pool = ds.getHikariPoolMXBean();
        if (pool == null) {
            return "Not available";
        }
        return "Active: " + pool.getActiveConnections() +
               ", Idle: " + pool.getIdleConnections() +
               ", Total: " + pool.getTotalConnections() +
               ", Waiting: " + pool.getThreadsAwaitingConnection();
    }

    /**
     * Re-reads the database settings after a config reload and reconnects with them.
     */
    public void reloadConfig() {
        disconnect();
        loadConfig();
        if (configEnabled) {
            connect();
            migrateGarageLevel();
        }
    }

    public void disconnect() {
        HikariDataSource ds = dataSource;
        dataSource = null;
        if (ds != null && !ds.isClosed()) {
            ds.close();
            plugin.getLogger().info("Database connection closed");
        }
    }
}
