/*
 * Runs the garage and paint storage against a MariaDB or MySQL server over JDBC, then checks
 * export and import between SQL and YAML, and the YAML path with no database. startSql drops this
 * run's tables, which also probes the server, records that SQL is in use, and starts a host
 * pointed at the same server and table prefix. stop closes the host and drops the tables again
 * after each test. rows runs any statement with positional parameters, so tests can both read what
 * the plug-in wrote and change the tables behind its back. tickUntil advances the host until
 * asynchronous database results reach the main thread.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.click;
import static com.cysaro.freecarts.TestHost.top;
import static com.cysaro.freecarts.TestHost.useOnBlock;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

/**
 * Garage and paint storage in MariaDB/MySQL, export/import, and the YAML path across a restart.
 * The server comes from FREECARTS_TEST_DB_HOST, _PORT, _NAME, _USER and _PASSWORD (defaults
 * 127.0.0.1, 3306, freecarts_test, freecarts, freecarts). Tests that need it are skipped when it
 * does not answer, unless FREECARTS_TEST_DB_REQUIRED=true (set by .ci/run), which fails them.
 */
class SqlStorageTest {

    /**
     * Each setting falls back to its default when its environment variable is unset or empty.
     */
    static final String HOST = env("HOST", "127.0.0.1");
    static final String PORT = env("PORT", "3306");
    static final String NAME = env("NAME", "freecarts_test");
    static final String USER = env("USER", "freecarts");
    static final String PASSWORD = env("PASSWORD", "freecarts");
    // Own tables per run, so runs sharing the server don't meet
    static final String PREFIX = "fctest" + Long.toString(System.nanoTime() & 0xffffffL, 36) + "_";
    static final String SLOTS = PREFIX + "garage_slots";
    static final String CARTS = PREFIX + "garage_carts";
    static final String PAINTS = PREFIX + "owned_paints";

    private TestHost host;
    /**
     * Set only once dropTables has succeeded, so stop drops tables only when a server answered.
     */
    private boolean sql;

    static String env(String key, String fallback) {
        String value = System.getenv("FREECARTS_TEST_DB_" + key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * host is still null when a test was skipped before startSql reached TestHost.start; the host
     * is closed before the tables are dropped.
     */
    @AfterEach
    void stop() throws SQLException {
        if (host != null) host.close();
        if (sql) dropTables();
    }

    /**
     * Backticks quote the prefixed names, and IF EXISTS lets this run on a server with no tables
     * yet, which is what lets startSql use it as a connection check.
     */
    static void dropTables() throws SQLException {
        try (Connection c = db(); Statement s = c.createStatement()) {
            for (String table : new String[] {SLOTS, CARTS, PAINTS}) {
                s.executeUpdate("DROP TABLE IF EXISTS `" + table + "`");
            }
        }
    }

    /**
     * connectTimeout=2000 bounds a missing server to about two seconds before the SQLException
     * that leads to a skip.
     */
    static Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + NAME + "?connectTimeout=2000",
                USER, PASSWORD);
    }

    /** Starts the plug-in in SQL mode on tables of its own, or skips the test when no server answers. */
    TestHost startSql() throws Exception {
        // A failed drop aborts the test as skipped, unless FREECARTS_TEST_DB_REQUIRED is exactly
        // "true", in which case the rethrown exception fails it.
        try {
            dropTables();
            sql = true;
        } catch (SQLException e) {
            if ("true".equals(System.getenv("FREECARTS_TEST_DB_REQUIRED"))) throw e;
            Assumptions.abort("No database server at " + HOST + ":" + PORT + ": " + e.getMessage());
        }
        // Settings go in as key and value pairs. Garage and upgrades are on, storage is sql, and
        // the connection details and prefix match the test's own, so the plug-in and rows see the
        // same tables.
        host = TestHost.start("freecarts.garage.enabled", true, "freecarts.garage.upgrades.enabled", true,
                "freecarts.database.enabled", true,
                "freecarts.database.storage-type", "sql", "freecarts.database.host", HOST,
                "freecarts.database.port", Integer.parseInt(PORT), "freecarts.database.database", NAME,
                "freecarts.database.username", USER, "freecarts.database.password", PASSWORD,
                "freecarts.database.table-prefix", PREFIX, "freecarts.database.pool-size", 3);
        assertTrue(host.plugin.getDatabaseManager().isEnabled());
        return host;
    }

    /**
     * Parameters bind from index 1. A statement without a result set, such as ALTER, INSERT or
     * DELETE, returns an empty list. Otherwise each row becomes its columns joined by "|", e.g.
     * slot 0 with data "item:..." becomes "0|item:...", and an SQL NULL column shows as "null".
     */
    static List<String> rows(String sql, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
            if (!s.execute()) return rows;
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    List<String> cols = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
                    rows.add(String.join("|", cols));
                }
            }
        }
        return rows;
    }

    /** Ticks until the condition holds: async database work finishes on the pool, then on a tick. */
    void tickUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of one tick plus a 10 ms sleep, roughly five seconds plus tick time,
        // before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            host.tick(1);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void garageSlotsCartsAndLevelsLiveInSqlAndDbstatsReportsThePool() throws Exception {
        startSql();
        StandInPlayer steve = host.join("Steve", true);
        String id = steve.getUniqueId().toString();

        // The given cart is stored into slot 0, and its row's cart_data starts with "item:".
        host.run(steve, "freecart give");
        useOnBlock(steve);
        assertEquals(host.text("garage-cart-stored"), TestHost.last(steve));
        List<String> carts = rows("SELECT slot_index, cart_data FROM " + CARTS + " WHERE player_uuid = ?", id);
        assertEquals(1, carts.size());
        assertTrue(carts.get(0).startsWith("0|item:"));

        // Six iron blocks and 1500 money pay for unlocking slot 2 (click 1) and the level 1
        // upgrade (click 20). The slots row then reads "2|1", and no YAML garage file appears.
        steve.getInventory().addItem(new ItemStack(Material.IRON_BLOCK, 6));
        host.server.economy().setBalance(steve.getUniqueId(), 1500);
        host.type(steve, "freecart garage");
        click(steve, 1);
        assertEquals(host.text("garage-slot-unlocked", "slot", "2"), TestHost.last(steve));
        host.tick(1);
        click(steve, 20);
        assertEquals(host.text("garage-upgraded", "level", "1", "feature", "Cart Renaming"), TestHost.last(steve));
        assertEquals(List.of("2|1"), rows("SELECT unlocked_slots, garage_level FROM " + SLOTS + " WHERE player_uuid = ?", id));
        assertFalse(host.garageFile(steve).exists());

        host.type(steve, "freecart admin dbstats");
        // dbstats sends three lines at the end of the chat: the second reports pool activity and
        // the third the connection test.
        List<String> seen = steve.received.subList(steve.received.size() - 3, steve.received.size());
        assertTrue(seen.get(1).startsWith(host.plugin.translateColors("&7Connection Pool: &eActive: ")), seen.get(1));
        assertEquals(host.plugin.translateColors("&7Connection Test: &e✓ Success"), seen.get(2));

        // Still there after a restart; taking the cart out deletes its row
        host = host.restart();
        steve = host.join("Steve", true);
        host.type(steve, "freecart garage");
        // After the restart the stored cart is back in slot 0, and slot 1 shows a light gray pane.
        assertEquals(Material.MINECART, top(steve, 0).getType());
        assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, top(steve, 1).getType());
        click(steve, 0);
        host.tick(1);
        assertTrue(rows("SELECT slot_index FROM " + CARTS).isEmpty());
    }

    @Test
    void anUnlockOrUpgradeTheDatabaseRefusesTakesNothing() throws Exception {
        startSql();
        StandInPlayer steve = host.join("Steve", true);
        steve.getInventory().addItem(new ItemStack(Material.IRON_BLOCK, 6));
        host.server.economy().setBalance(steve.getUniqueId(), 1500);
        // The CHECK constraint pins every row at one slot and level 0, so any write of new values
        // fails. The test then requires the failed unlock and upgrade to leave the iron blocks and
        // balance untouched.
        rows("ALTER TABLE " + SLOTS + " ADD CONSTRAINT frozen CHECK (unlocked_slots = 1 AND garage_level = 0)");

        host.type(steve, "freecart garage");
        click(steve, 1);
        assertEquals(host.text("garage-unlock-failed"), TestHost.last(steve));
        click(steve, 20);
        assertEquals(host.text("garage-upgrade-failed"), TestHost.last(steve));
        assertEquals(6, TestHost.count(steve, new ItemStack(Material.IRON_BLOCK)));
        assertEquals(1500, host.server.economy().getBalance(steve.getUniqueId()), 0.001);
    }

    @Test
    void openGarageWindowsFollowChangesMadeElsewhereEverySecond() throws Exception {
        startSql();
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart give");
        useOnBlock(steve);
        String id = steve.getUniqueId().toString();
        // The stored cart_data is kept so the same cart can be inserted again later.
        String data = rows("SELECT cart_data FROM " + CARTS).get(0);
        host.type(steve, "freecart garage");
        assertEquals(Material.MINECART, top(steve, 0).getType());

        // Another server takes the cart out
        rows("DELETE FROM " + CARTS + " WHERE player_uuid = ?", id);
        // The window must switch slot 0 to a pane within the polling window, and the player is
        // told the cart was spawned elsewhere.
        tickUntil(() -> top(steve, 0).getType() == Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        assertEquals(host.text("garage-cart-spawned-somewhere"), TestHost.last(steve));

        // ... and puts it back
        rows("INSERT INTO " + CARTS + " (player_uuid, slot_index, cart_data) VALUES (?, 0, ?)", id, data);
        tickUntil(() -> top(steve, 0).getType() == Material.MINECART);
    }

    @Test
    void paintOwnershipIsKeptInSql() throws Exception {
        startSql();
        StandInPlayer alex = host.join("Alex", false);
        // Opens the purchase menu for base "sedan" directly. Slot 10 is blue at 1000.0: it is
        // refused first, then bought with exactly 1000, leaving one row uuid|sedan|blue.
        host.plugin.getPaintOwnershipHandler().openPaintPurchaseMenu(alex, "sedan", null);
        click(alex, 10);
        assertEquals(host.text("paint-cannot-afford", "cost", "1000.0"), TestHost.last(alex));
        host.server.economy().setBalance(alex.getUniqueId(), 1000);
        click(alex, 10);
        assertEquals(host.text("paint-purchased", "color", "Blue", "cost", "1000.0"), TestHost.last(alex));
        assertEquals(List.of(alex.getUniqueId() + "|sedan|blue"),
                rows("SELECT player_uuid, model_base, color_name FROM " + PAINTS));

        host = host.restart();
        assertTrue(host.plugin.getPaintOwnershipHandler().hasColorUnlocked(alex.getUniqueId(), "sedan", "blue"));
        assertFalse(host.plugin.getPaintOwnershipHandler().hasColorUnlocked(alex.getUniqueId(), "sedan", "red"));
    }

    @Test
    void exportWritesSqlGarageDataToYamlAndImportReadsItBack() throws Exception {
        startSql();
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart give");
        useOnBlock(steve);
        String id = steve.getUniqueId().toString();
        // A slots row with three unlocked slots is inserted behind the plug-in's back. The first
        // import finds no YAML garage data, because the stored cart went to SQL.
        rows("INSERT INTO " + SLOTS + " (player_uuid, unlocked_slots) VALUES (?, 3)", id);

        host.run(steve, "freecart import");
        String nothing = host.plugin.translateColors("&c✗ Migration failed: No garage data found to import!");
        tickUntil(() -> nothing.equals(TestHost.last(steve)));

        // export answers at once with db-migrate and reports its counts later. The written file
        // then holds unlocked-slots 3 and carts.0 equal to the SQL cart_data.
        host.run(steve, "freecart export");
        assertEquals(host.text("db-migrate"), TestHost.last(steve));
        String exported = host.plugin.translateColors("&a✓ Exported 1 players and 1 carts to YAML");
        tickUntil(() -> exported.equals(TestHost.last(steve)));
        YamlConfiguration file = YamlConfiguration.loadConfiguration(host.garageFile(steve));
        assertEquals(3, file.getInt("unlocked-slots"));
        assertEquals(rows("SELECT cart_data FROM " + CARTS).get(0), file.getString("carts.0"));

        // Import into empty tables, with one broken file beside it
        rows("DELETE FROM " + CARTS);
        rows("DELETE FROM " + SLOTS);
        YamlConfiguration broken = new YamlConfiguration();
        broken.set("carts.first", "item: {}");
        broken.save(new File(host.garageFile(steve).getParentFile(), "broken.yml"));
        host.run(steve, "freecart import");
        // Two YAML files count as two players, and only the exported file's cart counts.
        // broken.yml is one error, listed after the error-encountered line, while the tables get
        // back three slots and one cart for the player.
        String imported = host.plugin.translateColors("&a✓ Imported 2 players and 1 carts from YAML with 1 errors");
        tickUntil(() -> steve.received.contains(imported));
        assertEquals(host.text("error-encountered"), steve.received.get(steve.received.size() - 2));
        assertTrue(TestHost.last(steve).startsWith(host.plugin.translateColors("&7- Failed to process file broken.yml: ")));
        assertEquals(List.of("3"), rows("SELECT unlocked_slots FROM " + SLOTS + " WHERE player_uuid = ?", id));
        assertEquals(1, rows("SELECT slot_index FROM " + CARTS + " WHERE player_uuid = ?", id).size());
    }

    @Test
    void withoutADatabaseTheSqlJobsAreRefusedAndYamlDataSurvivesARestart() throws Exception {
        // storage-type sql with the database off turns the garage off
        host = TestHost.start("freecarts.garage.enabled", true, "freecarts.database.storage-type", "sql");
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart garage");
        assertEquals(host.text("garage-disabled"), TestHost.last(steve));
        host.close();

        // The second host has the garage on but no database, so export and dbstats both answer
        // db-disabled.
        host = TestHost.start("freecarts.garage.enabled", true, "freecarts.garage.upgrades.enabled", true);
        steve = host.join("Steve", true);
        host.run(steve, "freecart export");
        assertEquals(host.text("db-disabled"), TestHost.last(steve));
        host.run(steve, "freecart admin dbstats");
        assertEquals(host.text("db-disabled"), TestHost.last(steve));

        // YAML: a stored cart, an unlocked slot, a garage level and a bought paint outlive a restart
        host.run(steve, "freecart give");
        useOnBlock(steve);
        steve.getInventory().addItem(new ItemStack(Material.IRON_BLOCK, 6));
        host.server.economy().setBalance(steve.getUniqueId(), 1500);
        host.type(steve, "freecart garage");
        click(steve, 1);
        host.tick(1);
        click(steve, 20);
        StandInPlayer alex = host.join("Alex", false);
        host.server.economy().setBalance(alex.getUniqueId(), 1000);
        host.plugin.getPaintOwnershipHandler().openPaintPurchaseMenu(alex, "sedan", null);
        click(alex, 10);

        // After the restart, the cart in slot 0, the pane in slot 1, garage level 1 and the blue
        // sedan paint must all come back from YAML.
        host = host.restart();
        steve = host.join("Steve", true);
        host.type(steve, "freecart garage");
        assertEquals(Material.MINECART, top(steve, 0).getType());
        assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, top(steve, 1).getType());
        assertEquals(1, host.plugin.getGarageHandler().getUpgradeHandler().getGarageLevel(steve.getUniqueId()));
        assertTrue(host.plugin.getPaintOwnershipHandler().hasColorUnlocked(alex.getUniqueId(), "sedan", "blue"));
    }
}
