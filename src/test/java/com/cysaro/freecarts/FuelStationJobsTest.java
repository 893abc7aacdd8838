/*
 * Covers fuel stations as a player meets them. An op gets a station item from a command and places
 * it, and the plugin fills a barrier hitbox, spawns the active block-display model and writes a
 * line to fuel-stations.yml, which is read back after a plugin restart. Other tests break, pick,
 * ignite or ram stations, open the refuel menu by tapping the station and then the cart, fill
 * glass bottles for money, and check the fake blocks sent to Bedrock players. The helpers act as
 * the server does, and each test's host is closed by AfterEach.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.click;
import static com.cysaro.freecarts.TestHost.count;
import static com.cysaro.freecarts.TestHost.place;
import static com.cysaro.freecarts.TestHost.rightClick;
import static com.cysaro.freecarts.TestHost.title;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.vehicle.VehicleBlockCollisionEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.world.StandInWorld;

/** Fuel stations, their models, the refuel menu and the Bedrock fake blocks, run as players would. */
class FuelStationJobsTest {

    /**
     * Set by each test and closed after it.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.close();
        }
    }

    // ---- what the server does for a player ----

    private static boolean breakBlock(StandInPlayer player, Block block) {
        // Like the server, clears the block only when no listener cancelled the break, and returns
        // whether the break went through.
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return !event.isCancelled();
    }

    private static void moveTo(StandInPlayer player, double x, double z) {
        // All station tests work at y 65, the floor stations are placed on.
        player.teleport(new Location(player.getWorld(), x, 65, z));
    }

    // ---- helpers of this class ----

    private Block block(int x, int y, int z) {
        // Reads from the first world, where the station helpers place stations.
        return Bukkit.getWorlds().get(0).getBlockAt(x, y, z);
    }

    /** Steve (op) places a station of the given size at 10,65,10. */
    private StandInPlayer stationAt10(String size) {
        // The op gets the item and places it centred on x 10, z 10; place returns false when
        // refused.
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart fuelstation give " + size);
        assertTrue(place(steve, 10, 10));
        assertEquals(host.text("station-placed"), TestHost.last(steve));
        return steve;
    }

    private static long modelParts(World world) {
        // Counts block displays, the entities a station model is built from.
        return world.getEntities().stream().filter(e -> e instanceof BlockDisplay).count();
    }

    private String savedStations() throws Exception {
        // Reads the raw save file so tests can check the exact saved line format.
        return Files.readString(new File(host.plugin.getDataFolder(), "fuel-stations.yml").toPath());
    }

    private String hitboxOf(ItemStack item) {
        // The item carries its hitbox as a string "x,z,height" under the fuel_station_hitbox key.
        return item.getItemMeta().getPersistentDataContainer()
                .get(host.key("fuel_station_hitbox"), PersistentDataType.STRING);
    }

    // ---- fuel stations ----

    @Test
    void giveChecksTheSizesAndTakesTheActiveModelsHitbox() throws Exception {
        host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        // Without op, give is refused.
        host.run(alex, "freecart fuelstation give");
        assertEquals(host.text("no-permission"), TestHost.last(alex));
        StandInPlayer steve = host.join("Steve", true);
        // "2,x,3" holds a non-number and "2,2" one value too few; the format error is second to
        // last because another line follows it.
        for (String bad : new String[] {"2,x,3", "2,2"}) {
            host.run(steve, "freecart fuelstation give " + bad);
            assertEquals(host.text("fuelstation-format-invalid"), steve.received.get(steve.received.size() - 2));
        }
        // A size in the right format but out of range gets its own error and no item.
        host.run(steve, "freecart fuelstation give 11,1,1");
        assertEquals(host.text("fuelstation-dimensions-invalid"), TestHost.last(steve));
        assertTrue(steve.getInventory().getItemInMainHand().getType().isAir());

        // With a model active, give without a size takes the model's hitbox: 1 on x, 3 on z, 2
        // high.
        host.run(steve, "freecart fuelstation model import default/twin_pump(towards-x)");
        host.run(steve, "freecart fuelstation give");
        assertEquals(host.text("fuelstation-item-given", "x", "1", "z", "3", "height", "2"), TestHost.last(steve));
        assertEquals("1,3,2", hitboxOf(steve.getInventory().getItemInMainHand()));
    }

    @Test
    void placedStationFillsItsHitboxIsSavedAndLoadsAgainAfterARestart() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart fuelstation give 3,3,2");
        StandInPlayer alex = host.join("Alex", false);
        // A copy of the op's item in a non-op's hand is refused and nothing is placed.
        alex.getInventory().setItemInMainHand(steve.getInventory().getItemInMainHand().clone());
        assertFalse(place(alex, 10, 10));
        assertEquals(host.text("no-permission-fuel-place"), TestHost.last(alex));
        assertEquals(Material.AIR, block(10, 65, 10).getType());

        assertTrue(place(steve, 10, 10));
        // A 3,3,2 hitbox centred on 10,10 fills x and z from 9 to 11 at y 65 and 66, 18 barriers
        // in all, while y 67 stays air.
        for (int x = 9; x <= 11; x++) {
            for (int z = 9; z <= 11; z++) {
                assertEquals(Material.BARRIER, block(x, 65, z).getType());
                assertEquals(Material.BARRIER, block(x, 66, z).getType());
            }
        }
        assertEquals(Material.AIR, block(10, 67, 10).getType());
        // Saved as world,x,y,z;size;model, with "none" when no model is active.
        assertTrue(savedStations().contains("world,10.0,65.0,10.0;3,3,2;none"), savedStations());

        // Disabling the plugin takes the barriers away; after enabling and a second of ticks they
        // return from the file, and an outer hitbox block counts as part of a public station.
        host.server.disablePlugins();
        assertEquals(Material.AIR, block(11, 66, 11).getType());
        host.server.enablePlugins();
        host.tick(20);
        assertEquals(Material.BARRIER, block(11, 66, 11).getType());
        assertTrue(host.plugin.getFuelHandler().isFuelStationPublic(block(9, 65, 9)));
    }

    @Test
    void aStationSavedWithoutASizeTakesTheConfiguredHitbox() throws Exception {
        // Width on x is 3 and height 2 by config; z keeps its default.
        host = TestHost.start("freecarts.fuel.hitbox.width-x", 3, "freecarts.fuel.hitbox.height", 2);
        host.server.disablePlugins();
        block(5, 65, 5).setType(Material.BARRIER);
        // A line with only world and coordinates, over a base that is already a barrier.
        Files.writeString(new File(host.plugin.getDataFolder(), "fuel-stations.yml").toPath(),
                "fuel-stations:\n- world,5.0,65.0,5.0\n");
        host.server.enablePlugins();
        host.tick(20);
        // The configured hitbox is applied: x 4 to 6 filled up to y 66, z 6 still air, and the
        // handler reports {3, 1, 2}.
        assertEquals(Material.BARRIER, block(4, 66, 5).getType());
        assertEquals(Material.BARRIER, block(6, 65, 5).getType());
        assertEquals(Material.AIR, block(5, 65, 6).getType());
        assertArrayEquals(new int[] {3, 1, 2},
                host.plugin.getFuelHandler().getFuelStationHitbox(block(5, 65, 5).getLocation()));
    }

    @Test
    void aStationInAWorldNotLoadedYetIsKeptAndLoadsWithTheWorld() throws Exception {
        host = TestHost.start();
        host.server.disablePlugins();
        // A station in a world named "late" that does not exist yet.
        Files.writeString(new File(host.plugin.getDataFolder(), "fuel-stations.yml").toPath(),
                "fuel-stations:\n- late,5.0,65.0,5.0;1,1,2;none\n");
        host.server.enablePlugins();
        // After a load and a save with its world missing, the line is kept unchanged.
        host.tick(20);
        host.server.disablePlugins();
        assertTrue(savedStations().contains("late,5.0,65.0,5.0;1,1,2;none"), savedStations());

        host.server.enablePlugins();
        host.tick(20);
        // Once that world exists and a WorldLoadEvent fires, the station is built and the barrier
        // above the base appears.
        StandInWorld late = new StandInWorld(host.server, "late");
        late.getBlockAt(5, 65, 5).setType(Material.BARRIER);
        host.server.addWorld(late);
        Bukkit.getPluginManager().callEvent(new WorldLoadEvent(late));
        assertEquals(Material.BARRIER, late.getBlockAt(5, 66, 5).getType());
    }

    @Test
    void breakingAStationRemovesItAndItsModelAndDropsItsItem() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart fuelstation model import default/gas_pump(towards-x)");
        stationAt10("3,3,2");
        World world = steve.getWorld();
        // The gas_pump model is built from 4 block displays.
        assertEquals(4, modelParts(world));

        StandInPlayer alex = host.join("Alex", false);
        // A non-op breaking a hitbox block, here an upper side block, is refused and the barrier
        // stays.
        assertFalse(breakBlock(alex, block(11, 66, 10)));
        assertEquals(host.text("no-permission-fuel-remove"), TestHost.last(alex));
        assertEquals(Material.BARRIER, block(11, 66, 10).getType());

        // Breaking any hitbox block removes the whole hitbox, the model and the saved line, and
        // drops one station item carrying the original 3,3,2 size.
        breakBlock(steve, block(11, 66, 10));
        assertEquals(host.text("station-removed"), TestHost.last(steve));
        assertEquals(Material.AIR, block(10, 65, 10).getType());
        assertEquals(Material.AIR, block(9, 66, 9).getType());
        assertEquals(0, modelParts(world));
        List<Entity> drops = world.getEntities().stream().filter(e -> e instanceof Item).toList();
        assertEquals(1, drops.size());
        assertEquals("3,3,2", hitboxOf(((Item) drops.get(0)).getItemStack()));
        assertFalse(savedStations().contains("world,10.0"));
    }

    @Test
    void aModelWhoseRootHasNoTagsButAPassengerHasIsRemovedWhole() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        // A one-line model file: an untagged root display with one tagged passenger.
        Files.writeString(new File(host.plugin.getDataFolder(), "models/fuelstation/tagged.txt").toPath(),
                "summon minecraft:block_display ~ ~ ~ {Passengers:[{id:\"minecraft:block_display\",Tags:[\"part\"]}]}\n");
        host.run(steve, "freecart fuelstation model import tagged");
        stationAt10("1,1,2");
        // Root and passenger both spawn, and breaking removes both even though only the passenger
        // has a tag.
        assertEquals(2, modelParts(steve.getWorld()));
        breakBlock(steve, block(10, 65, 10));
        assertEquals(0, modelParts(steve.getWorld()));
    }

    @Test
    void pickGivesTheStationBack() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = stationAt10("3,3,2");
        // From the player's join position pick leaves the station in place.
        host.run(steve, "freecart pick");
        assertEquals(Material.BARRIER, block(10, 65, 10).getType());

        // Yaw 0 faces along +z, so from z 7.5 the player looks at the hitbox spanning z 9 to 11;
        // pick removes it and hands back an item with the same size.
        steve.teleport(new Location(steve.getWorld(), 10.5, 65, 7.5, 0, 0));
        host.run(steve, "freecart pick");
        assertEquals(Material.AIR, block(10, 65, 10).getType());
        assertEquals(Material.AIR, block(10, 66, 9).getType());
        assertEquals("3,3,2", hitboxOf(steve.getInventory().getItemInMainHand()));
    }

    @Test
    void flintAndSteelBlowsAStationUpAndItComesBackWithItsModel() throws Exception {
        host = TestHost.start("freecarts.fuel.respawn.delay-seconds", 2);
        StandInPlayer steve = host.join("Steve", true);
        host.run(steve, "freecart fuelstation model import default/gas_pump(towards-x)");
        stationAt10("1,1,2");
        StandInPlayer alex = host.join("Alex", false);
        moveTo(alex, 20, 10);
        steve.getInventory().setItemInMainHand(new ItemStack(Material.FLINT_AND_STEEL));

        // Igniting a station block cancels the click, removes hitbox and model, and costs the
        // flint and steel 1 durability.
        assertTrue(rightClick(steve, block(10, 66, 10)).isCancelled());
        assertEquals(host.text("fuel-station-exploded"), TestHost.last(steve));
        assertEquals(Material.AIR, block(10, 65, 10).getType());
        assertEquals(Material.AIR, block(10, 66, 10).getType());
        assertEquals(0, modelParts(steve.getWorld()));
        assertEquals(1, ((Damageable) steve.getInventory().getItemInMainHand().getItemMeta()).getDamage());

        // With a 2-second respawn delay nothing is back at tick 39; at tick 40 the barriers and
        // the 4-display model return.
        host.tick(39);
        assertEquals(Material.AIR, block(10, 65, 10).getType());
        host.tick(1);
        assertEquals(Material.BARRIER, block(10, 66, 10).getType());
        assertEquals(4, modelParts(steve.getWorld()));
        // The other player, 10 blocks away, receives the respawn message.
        assertEquals(host.text("station-respawned"), TestHost.last(alex));
        // The saved line keeps the model name through the respawn.
        assertTrue(savedStations().contains("world,10.0,65.0,10.0;1,1,2;default/gas_pump(towards-x)"));
    }

    @Test
    void aCartHittingAStationFastEnoughBlowsItUp() throws Exception {
        host = TestHost.start("freecarts.fuel.respawn.delay-seconds", 1);
        StandInPlayer steve = stationAt10("1,1,2");
        Minecart cart = host.spawnCart(steve);
        // A cart running diagonally into the station's side: the server has already stopped it on x.
        cart.setVelocity(new Vector(0, 0, 0.3));
        // A speed of 0.3 on z is too slow and the station stays.
        Bukkit.getPluginManager().callEvent(new VehicleBlockCollisionEvent(cart, block(10, 65, 10)));
        assertEquals(Material.BARRIER, block(10, 65, 10).getType());

        cart.setVelocity(new Vector(0, 0, 0.6));
        // At 0.6 the station blows up, and with a 1-second respawn it is back 20 ticks later.
        Bukkit.getPluginManager().callEvent(new VehicleBlockCollisionEvent(cart, block(10, 65, 10)));
        assertEquals(Material.AIR, block(10, 65, 10).getType());
        host.tick(20);
        assertEquals(Material.BARRIER, block(10, 65, 10).getType());
    }

    // ---- station models ----

    @Test
    void modelCommandsListImportAndShowTheActiveModelWhichSpawnsInTheStationsWorld() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        // With no model active, info says so, and list shows the bundled models with their colour
        // codes translated.
        host.run(steve, "freecart fuelstation model info");
        assertTrue(steve.received.contains(host.text("model-no-active")));
        host.run(steve, "freecart fuelstation model list");
        assertTrue(steve.received.contains(host.text("model-list-header")));
        assertTrue(steve.received.contains(host.plugin.translateColors("&7- &edefault/twin_pump(towards-z)")));
        // A missing model fails with one message, then one naming the path that was tried.
        host.run(steve, "freecart fuelstation model import default/nope");
        assertTrue(steve.received.contains(host.text("model-import-failed")));
        assertEquals(host.text("model-file-path", "name", "default/nope"), TestHost.last(steve));

        host.run(steve, "freecart fuelstation model import default/twin_pump(towards-z)");
        host.run(steve, "freecart fuelstation model info");
        assertEquals(host.text("model-active", "name", "default/twin_pump(towards-z)"), TestHost.last(steve));

        // Placing in a second world shows the model spawns where the station is and nothing
        // appears in the first world.
        StandInWorld nether = new StandInWorld(host.server, "world_nether");
        host.server.addWorld(nether);
        steve.teleport(new Location(nether, 0.5, 65, 0.5));
        host.run(steve, "freecart fuelstation give");
        assertTrue(place(steve, 3, 3));
        List<Entity> parts = nether.getEntities().stream().filter(e -> e instanceof BlockDisplay).toList();
        // twin_pump(towards-z) is 9 displays: a root tagged fuel_station_root carrying 8
        // passengers, standing on the station base at 3,65,3.
        assertEquals(9, parts.size());
        Entity root = parts.stream().filter(e -> e.getScoreboardTags().contains("fuel_station_root")).findFirst()
                .orElseThrow();
        assertEquals(8, root.getPassengers().size());
        assertEquals(new Location(nether, 3, 65, 3), root.getLocation());
        // The root records its station as "world,x,y,z" with whole-number coordinates, unlike the
        // decimals in the save file.
        assertEquals("world_nether,3,65,3", root.getPersistentDataContainer()
                .get(host.key("fuel_station_model"), PersistentDataType.STRING));
        assertEquals(0, modelParts(host.server.getWorlds().get(0)));

        // A world whose name has a capital letter works the same way.
        StandInWorld mine = new StandInWorld(host.server, "Mine");
        host.server.addWorld(mine);
        steve.teleport(new Location(mine, 0.5, 65, 0.5));
        host.run(steve, "freecart fuelstation give");
        assertTrue(place(steve, 3, 3));
        assertEquals(9, modelParts(mine));
    }

    // ---- refuelling ----

    /** Alex taps the station, then the cart; the refuel menu opens. */
    private void openMenu(StandInPlayer alex, Minecart cart) {
        // The first tap on the station base starts the nozzle and asks for the cart; tapping the
        // cart then opens the menu.
        rightClick(alex, block(10, 65, 10));
        assertEquals(host.text("refuel-click-cart"), TestHost.last(alex));
        rightClick(alex, cart);
        assertEquals(host.text("refuel-menu-title"), title(alex));
    }

    @Test
    void refuelMenuFillsHalfFillsAndSellsATypedAmountThroughVault() throws Exception {
        // The charges traced below come to 1 per fuel unit.
        host = TestHost.start("freecarts.fuel.refuel-cost", 50.0);
        StandInPlayer steve = stationAt10("1,1,2");
        StandInPlayer alex = host.join("Alex", false);
        moveTo(alex, 10.5, 7.5);
        Minecart cart = host.spawnCart(alex);
        FuelHandler fuel = host.plugin.getFuelHandler();
        fuel.setCartFuelLevel(cart.getUniqueId(), 30);
        host.server.economy().setBalance(alex.getUniqueId(), 60);

        // A second tap on the station while the nozzle is held gives the retap message and ends
        // the session.
        rightClick(alex, block(10, 66, 10));
        rightClick(alex, block(10, 65, 10));
        assertEquals(host.text("refuel-pipe-retap"), TestHost.last(alex));
        assertFalse(host.plugin.getRefuelMenu().hasNozzleSession(alex.getUniqueId()));

        openMenu(alex, cart);
        // Slot 11 fills to 100: 70 units for $70 against a balance of 60, so it is refused and
        // fuel stays 30.
        click(alex, 11);
        assertEquals(host.text("insufficient-funds", "cost", "$70.00"), TestHost.last(alex));
        assertEquals(30, fuel.getCartFuelLevel(cart.getUniqueId()));

        openMenu(alex, cart);
        // Slot 13 fills halfway: 30 to 50 for $20, leaving 40.
        click(alex, 13);
        assertEquals(host.text("refuel-success", "old", "30", "new", "50"), TestHost.last(alex));
        assertEquals(40, host.server.economy().getBalance(alex.getUniqueId()), 1e-9);

        // Slot 15 asks for an amount in chat; text and 0 are both refused.
        for (String mistake : new String[] {"lots", "0"}) {
            openMenu(alex, cart);
            click(alex, 15);
            assertEquals(host.text("chat-input-prompt"), TestHost.last(alex));
            alex.chat(mistake);
            host.tick(1);
            assertEquals(host.text("chat-input-invalid"), TestHost.last(alex));
        }
        openMenu(alex, cart);
        click(alex, 15);
        // " Cancel " still cancels, so the input is trimmed and matched regardless of case.
        alex.chat(" Cancel ");
        host.tick(1);
        assertEquals(host.text("chat-input-cancelled"), TestHost.last(alex));
        openMenu(alex, cart);
        click(alex, 15);
        // 15.5 adds 15 units for $15: fuel goes from 50 to 65 and the balance from 40 to 25.
        alex.chat("15.5");
        host.tick(1);
        assertEquals(host.text("refuel-success", "old", "50", "new", "65"), TestHost.last(alex));
        assertEquals(25, host.server.economy().getBalance(alex.getUniqueId()), 1e-9);
        // After the purchase, chat lines are broadcast again.
        alex.chat("hello");
        assertEquals("<Alex> hello", TestHost.last(alex));

        // The op refuels the same cart from 65 to 100, and the op's balance reads 0 afterwards.
        moveTo(steve, 9.5, 8.5);
        openMenu(steve, cart);
        click(steve, 11);
        assertEquals(host.text("refuel-success", "old", "65", "new", "100"), TestHost.last(steve));
        assertEquals(0, host.server.economy().getBalance(steve.getUniqueId()), 1e-9);
    }

    @Test
    void walkingAwayFromTheStationDisconnectsTheNozzleAndThePipe() throws Exception {
        host = TestHost.start();
        stationAt10("1,1,2");
        StandInPlayer alex = host.join("Alex", false);
        moveTo(alex, 10.5, 7.5);
        Minecart cart = host.spawnCart(alex);

        // Tapping starts a nozzle session; 5 blocks further off, within 10 ticks the pipe
        // disconnects and the session ends.
        rightClick(alex, block(10, 65, 10));
        moveTo(alex, 10.5, 2.5);
        host.tick(10);
        assertEquals(host.text("refuel-pipe-disconnected"), TestHost.last(alex));
        assertFalse(host.plugin.getRefuelMenu().hasNozzleSession(alex.getUniqueId()));

        moveTo(alex, 10.5, 7.5);
        openMenu(alex, cart);
        // With the menu open, walking away also closes it, leaving the player's own crafting view.
        moveTo(alex, 10.5, 2.5);
        host.tick(10);
        assertEquals(host.text("refuel-pipe-disconnected"), TestHost.last(alex));
        assertEquals("Crafting", title(alex));

        // Typing an amount keeps the range watch: out of range, the typed line is plain chat.
        moveTo(alex, 10.5, 7.5);
        openMenu(alex, cart);
        click(alex, 15);
        moveTo(alex, 10.5, 2.5);
        host.tick(10);
        assertEquals(host.text("refuel-pipe-disconnected"), TestHost.last(alex));
        // The typed amount is broadcast as chat instead of being read.
        alex.chat("4");
        host.tick(1);
        assertEquals("<Alex> 4", TestHost.last(alex));
    }

    @Test
    void aGlassBottleTappedOnAStationBecomesAPaidFuelCan() throws Exception {
        host = TestHost.start();
        stationAt10("1,1,2");
        StandInPlayer alex = host.join("Alex", false);
        // Each bottle costs $15: with 10 nothing happens and both bottles stay.
        alex.getInventory().setItemInMainHand(new ItemStack(Material.GLASS_BOTTLE, 2));
        host.server.economy().setBalance(alex.getUniqueId(), 10);
        rightClick(alex, block(10, 65, 10));
        assertEquals(host.text("insufficient-funds", "cost", "$15.00"), TestHost.last(alex));
        assertEquals(2, alex.getInventory().getItemInMainHand().getAmount());

        host.server.economy().setBalance(alex.getUniqueId(), 20);
        // With 20, one bottle becomes a fuel can, the click is cancelled and 5 is left.
        assertTrue(rightClick(alex, block(10, 66, 10)).isCancelled());
        assertEquals(host.text("bottle-filled-to-fuelcan"), TestHost.last(alex));
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        ItemStack can = host.plugin.getFuelCanHandler().createFuelCanItem();
        assertTrue(count(alex, can) > 0);
        assertEquals(5, host.server.economy().getBalance(alex.getUniqueId()), 1e-9);
    }

    // ---- Bedrock fake blocks ----

    @Test
    void bedrockPlayersSeeStationsAsFakeBlocks() throws Exception {
        host = TestHost.start();
        // The third argument marks a Bedrock player, who is sent fake blocks; the op gets none.
        StandInPlayer bob = host.server.join("Bob", false, true);
        StandInPlayer steve = stationAt10("3,1,2");
        host.tick(2);
        Location base = new Location(steve.getWorld(), 10, 65, 10);
        // For a 3,1,2 station the lower row is shown as iron blocks and the upper row as
        // dispensers, going by the blocks checked.
        assertEquals(Material.IRON_BLOCK, bob.blockChanges.get(base).getMaterial());
        assertEquals(Material.IRON_BLOCK, bob.blockChanges.get(new Location(steve.getWorld(), 9, 65, 10)).getMaterial());
        assertEquals(Material.DISPENSER, bob.blockChanges.get(new Location(steve.getWorld(), 11, 66, 10)).getMaterial());
        assertTrue(steve.blockChanges.isEmpty());

        host.tick(18);
        // A player joining later is sent nothing for 19 ticks, then all 6 blocks on the 20th.
        StandInPlayer kai = host.server.join("Kai", false, true);
        host.tick(19);
        assertTrue(kai.blockChanges.isEmpty());
        host.tick(1);
        assertEquals(6, kai.blockChanges.size());
        kai.blockChanges.clear();
        // A respawn resends all 6 blocks within 20 ticks, and a right click on a station block
        // resends them on the next tick.
        Bukkit.getPluginManager().callEvent(new PlayerRespawnEvent(kai, kai.getLocation(), false, false,
                PlayerRespawnEvent.RespawnReason.DEATH));
        host.tick(20);
        assertEquals(6, kai.blockChanges.size());
        kai.blockChanges.clear();
        rightClick(kai, block(9, 66, 10));
        host.tick(1);
        assertEquals(6, kai.blockChanges.size());

        // Breaking the station in creative sends air to the Bedrock players for the removed
        // blocks.
        steve.setGameMode(GameMode.CREATIVE);
        breakBlock(steve, block(10, 65, 10));
        assertEquals(Material.AIR, bob.blockChanges.get(base).getMaterial());
        assertEquals(Material.AIR, kai.blockChanges.get(new Location(steve.getWorld(), 11, 66, 10)).getMaterial());
    }
}
