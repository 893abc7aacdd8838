/*
 * Runs the plugin's whole lifecycle on a live host: reloading config and language files, the
 * update check, the metrics charts, the subscribe command, and the saving done on disable. The
 * update check is pointed at a small HTTP server on the loopback address that answers every
 * request with a fixed status and body and counts the calls. awaitCheck then ticks the host until
 * the check logs an outcome. The metrics charts are read through private fields by reflection. The
 * disable test deletes the saved files, closes the host, then restarts it and checks that the data
 * comes back.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.lookAt;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.CustomChart;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Minecart;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.entity.StandInPlayer;
import standin.world.StandInWorld;

class LifecycleJobsTest {

    private TestHost host;
    /**
     * Only some tests start a web server; the teardown stops it only if one exists.
     */
    private HttpServer http;

    @AfterEach
    void stop() {
        if (host != null) host.close();
        if (http != null) http.stop(0);
    }

    /** Serves the version API on this machine: every request gets the status and body given. */
    private String serve(int status, String body, AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL. The
        // handler gives every path under /versions the same status and body and counts each call.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/versions", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/versions";
    }

    /** Runs the 40 ticks to the check, then ticks until the check has logged its outcome. */
    private String awaitCheck(List<String> log) throws InterruptedException {
        // After that it waits up to 500 more ticks, sleeping 10 ms each time, because the outcome
        // may be logged from another thread; the log is locked while it is scanned for the same
        // reason.
        host.tick(40);
        for (int i = 0; i < 500; i++) {
            host.tick(1);
            synchronized (log) {
                for (String line : log) {
                    if (line.contains("Update Available") || line.contains("up to date") || line.contains("Could not reach")) {
                        return line;
                    }
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so this line never actually returns a value.
        return fail("the update check logged no outcome");
    }

    @Test
    void reloadReadsConfigAndLanguageAgainIntoEveryHandler() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        File data = host.plugin.getDataFolder();
        File configFile = new File(data, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // Settings of several handlers change on disk before the reload: cart limit, search
        // radius, fuel, health, follow speed and the garage switch. Each is checked afterwards.
        config.set("freecarts.ownership.max-carts-per-player", 1);
        config.set("freecarts.interaction.search-radius", 6.0);
        config.set("freecarts.fuel.max-fuel-level", 50);
        config.set("freecarts.health.max-health", 40);
        config.set("freecarts.autopilot.follow-speed", 0.2);
        config.set("freecarts.garage.enabled", true);
        config.save(configFile);
        File langFile = new File(data, "lang/en.yml");
        YamlConfiguration lang = YamlConfiguration.loadConfiguration(langFile);
        lang.set("config-reloaded", "&aAll read again.");
        lang.save(langFile);
        File modelsFile = new File(data, "models/carts/models.yml");
        YamlConfiguration models = YamlConfiguration.loadConfiguration(modelsFile);
        models.set("models.test_green.name", "Test Green");
        models.save(modelsFile);

        host.run(alex, "freecart reload");
        // A player without the reload permission is refused, and the old radius of 3.0 stays.
        assertEquals(host.text("no-permission-reload"), TestHost.last(alex));
        assertEquals(3.0, host.plugin.getCartHandler().getSearchRadius());

        host.run(steve, "freecart reload");
        assertEquals(host.plugin.translateColors("&aAll read again."), TestHost.last(steve));
        assertEquals(6.0, host.plugin.getCartHandler().getSearchRadius());
        assertEquals(50, host.plugin.getFuelHandler().getMaxFuelLevel());
        assertTrue(host.plugin.getGarageHandler().isGarageEnabled());
        assertTrue(host.plugin.getCartModelHandler().getAvailableModels().containsKey("test_green"));

        // The new values also show in behaviour: a newly spawned cart gets 40 health, and the
        // limit of 1 refuses a second spawn.
        Minecart cart = host.spawnCart(alex);
        assertEquals(40, host.plugin.getHealthHandler().getCartHealth(cart.getUniqueId()));
        host.run(alex, "freecart spawn");
        assertEquals(host.text("max-carts-reached", "max", "1"), TestHost.last(alex));

        lookAt(alex, cart);
        host.run(alex, "freecart autopilot follow");
        // Alex moves 20 blocks away so the cart follows, moving by the follow speed of 0.2 along x
        // in one tick.
        alex.teleport(alex.getLocation().add(20, 0, 0));
        double x = cart.getLocation().getX();
        host.tick(1);
        assertEquals(0.2, cart.getLocation().getX() - x, 0.01);
    }

    @Test
    void updateCheckLogsTheNewVersionAndTellsAdminsOnJoin() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Two versions are served, the first with a leading v. The log then names 9.9.9 without
        // the v, and exactly one request is made.
        String url = serve(200, "[{\"version_number\":\"v9.9.9\"},{\"version_number\":\"0.1\"}]", requests);
        host = TestHost.start("update-checker.url", url, "update-checker.enabled", true);
        List<String> log = host.log;
        assertTrue(awaitCheck(log).contains("Update Available"));
        assertTrue(log.contains(" Latest version  : 9.9.9"));
        assertEquals(1, requests.get());

        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        // Steve, who joins with the flag, gets the update notice with its download line, while
        // Alex receives nothing.
        assertTrue(steve.received.stream().anyMatch(line -> line.contains("A new update is available!")));
        assertTrue(steve.received.stream().anyMatch(line -> line.contains("Latest: \u00a7a9.9.9")));
        assertTrue(steve.received.stream().anyMatch(line -> line.contains("Click here to download")));
        assertTrue(alex.received.isEmpty());
    }

    @Test
    void failedOrCurrentChecksTellNobody() throws Exception {
        // A non-200 answer is a failed check, not "up to date".
        String url = serve(500, "oops", new AtomicInteger());
        host = TestHost.start("update-checker.url", url, "update-checker.enabled", true);
        assertTrue(awaitCheck(host.log).contains("Could not reach"));
        StandInPlayer steve = host.join("Steve", true);
        // Ticking 100 times gives any join notice time to arrive, and after a failed check none
        // comes.
        host.tick(100);
        assertTrue(steve.received.isEmpty());
        // Each case stops both servers before the next one, because serve overwrites the http
        // field.
        host.close();
        http.stop(0);

        url = serve(200, "[{\"version_number\":\"1.0.0\"}]", new AtomicInteger());
        host = TestHost.start("update-checker.url", url, "update-checker.enabled", true);
        // A served 1.0.0 is not reported as newer, so the log says up to date.
        assertTrue(awaitCheck(host.log).contains("up to date"));
        host.close();
        http.stop(0);

        AtomicInteger requests = new AtomicInteger();
        url = serve(200, "[{\"version_number\":\"9.9.9\"}]", requests);
        host = TestHost.start("update-checker.url", url, "update-checker.enabled", false);
        // With the checker disabled, even after 60 ticks and a 200 ms wait, no request has arrived
        // and no checker object exists.
        host.tick(60);
        Thread.sleep(200);
        assertEquals(0, requests.get());
        assertNull(host.plugin.getUpdateChecker());
    }

    @Test
    void metricsChartsReportLanguageEconomyAndCarts() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        host.spawnCart(steve);
        host.spawnCart(steve);

        // The charts are reached through private fields of the plugin and of the metrics library,
        // by reflection.
        Field metricsField = FreeCarts.class.getDeclaredField("metrics");
        metricsField.setAccessible(true);
        Metrics metrics = (Metrics) metricsField.get(host.plugin);
        assertNotNull(metrics);
        Field baseField = Metrics.class.getDeclaredField("metricsBase");
        baseField.setAccessible(true);
        Object base = baseField.get(metrics);
        Field chartsField = base.getClass().getDeclaredField("customCharts");
        chartsField.setAccessible(true);
        List<String> charts = new ArrayList<>();
        // Each chart renders its JSON, and the error callback fails the test. The chart set has no
        // fixed order, so the strings are sorted before the comparison.
        for (CustomChart chart : (Set<CustomChart>) chartsField.get(base)) {
            charts.add(chart.getRequestJsonObject((message, error) -> fail(message, error), true).toString());
        }
        Collections.sort(charts);
        // total_carts reports the two carts spawned above.
        assertEquals(List.of(
                "{\"chartId\":\"economy\",\"data\":{\"value\":\"Vault Enabled\"}}",
                "{\"chartId\":\"language\",\"data\":{\"value\":\"en\"}}",
                "{\"chartId\":\"total_carts\",\"data\":{\"value\":2}}"), charts);
    }

    @Test
    void subscribeShowsTheChannelLinks() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        host.run(steve, "freecart subscribe channelone");
        host.run(steve, "freecart subscribe channeltwo");
        host.run(steve, "freecart subscribe");
        host.run(steve, "freecart subscribe nothing");
        // Four commands give five lines: two for each known channel and one missing-argument line,
        // so one of the last two commands sends nothing.
        assertEquals(List.of(
                host.plugin.translateColors("&6\u2728 Subscribe to ChannelOne!"),
                host.plugin.translateColors("&ehttps://channel-one.example/"),
                host.plugin.translateColors("&6\u2728 Subscribe to ChannelTwo!"),
                host.plugin.translateColors("&ehttps://channel-two.example/"),
                host.plugin.translateColors("&6Missing argument :)")), steve.received);
    }

    @Test
    void disableSavesTheDataCleansUpAndANewEnableFindsIt() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(alex);
        String name = host.plugin.getOwnershipHandler().getCartName(cart.getUniqueId());
        steve.teleport(alex.getLocation());
        host.run(steve, "freecart model set simple_blue");
        // Opening the paint store records the cart's current colour as Alex's.
        host.run(alex, "freecart variant");

        // A fuel station placed as the server does it: block set, then the event.
        host.run(steve, "freecart fuelstation give");
        ItemStack item = steve.getInventory().getItemInMainHand().clone();
        // Placing at 5, 5 puts the station one block above ground, and the block above the station
        // becomes a hitbox of the item's type.
        assertTrue(TestHost.place(steve, 5, 5));
        Block block = steve.getWorld().getBlockAt(5, StandInWorld.GROUND_Y + 1, 5);
        assertTrue(host.plugin.getFuelHandler().getFuelStations().contains(block.getLocation()));
        Block hitbox = block.getRelative(BlockFace.UP);
        assertEquals(item.getType(), hitbox.getType());

        // A delivery chest with its timer hologram.
        host.server.economy().setBalance(steve.getUniqueId(), 1000);
        host.run(steve, "freecart delivery fuelcan 1");
        // Waiting 420 ticks lets the paid delivery arrive, which leaves the chest and its hologram
        // in the world.
        host.tick(420);
        assertEquals(host.text("fuelcan-delivery-arrived", "amount", "1"), TestHost.last(steve));

        // The files are written again on disable.
        File data = host.plugin.getDataFolder();
        String[] files = {"fuel-stations.yml", "cart-ownership.yml", "models/carts/player-owned-paints.yml"};
        for (String path : files) {
            // Deleting the files first shows that closing the host writes them again.
            assertTrue(new File(data, path).delete(), path);
        }
        int entities = steve.getWorld().getEntities().size();
        host.close();
        for (String path : files) {
            assertTrue(new File(data, path).isFile(), path);
        }
        assertEquals(Material.AIR, hitbox.getType());
        // Closing also turns the hitbox back to air and removes exactly two entities.
        assertEquals(entities - 2, steve.getWorld().getEntities().size(), "delivery chest and hologram removed");

        host = host.restart();
        // The restarted plugin lists the station after 21 ticks, and it gets the cart's owner, the
        // cart's name and Alex's paint unlock back from the saved files.
        host.tick(21);
        assertTrue(host.plugin.getFuelHandler().getFuelStations().contains(
                new Location(Bukkit.getWorld("world"), 5, StandInWorld.GROUND_Y + 1, 5)));
        UUID owner = alex.getUniqueId();
        assertEquals(owner, host.plugin.getOwnershipHandler().getOwner(cart.getUniqueId()));
        assertEquals(name, host.plugin.getOwnershipHandler().getCartName(cart.getUniqueId()));
        assertTrue(host.plugin.getPaintOwnershipHandler().hasColorUnlocked(owner, "simple", "blue"));
    }
}
