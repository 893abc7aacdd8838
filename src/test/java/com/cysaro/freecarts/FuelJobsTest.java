/*
 * Exercises fuel burn, fuel cans and paid fuel-can deliveries by firing the server events a player
 * would cause and advancing ticks through TestHost. Each test starts a host with optional config
 * overrides, and the shared AfterEach closes it, so a failed assertion still shuts the server
 * down. Fuel levels are set and read through the plugin's FuelHandler by cart UUID, and balances
 * through the host's economy. Deliveries are followed over time: a ghast appears, then a chest
 * cart with the cans, which is later removed.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.click;
import static com.cysaro.freecarts.TestHost.rightClick;
import static com.cysaro.freecarts.TestHost.seen;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.inventory.StandInCraftingInventory;
import standin.inventory.StandInInventoryView;
import standin.world.StandInWorld;

/** Fuel use, fuel cans and deliveries, run as players would. */
class FuelJobsTest {

    /**
     * Set by each test and closed after it; it stays null if start fails before the assignment.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Builds a stack of plugin fuel cans of the given size; the host must be started first.
     */
    private ItemStack cans(int amount) {
        ItemStack can = host.plugin.getFuelCanHandler().createFuelCanItem();
        can.setAmount(amount);
        return can;
    }

    // ---- consumption ----

    @Test
    void aMovingCartBurnsFuelWarnsOnceAndStopsWhenDry() throws Exception {
        // The consumption rate is overridden to 2.5 for this test.
        host = TestHost.start("freecarts.fuel.consumption-rate", 2.5);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnCart(alex);
        UUID id = cart.getUniqueId();
        FuelHandler fuel = host.plugin.getFuelHandler();
        fuel.setCartFuelLevel(id, 24);
        rightClick(alex, cart);
        assertTrue(alex.isInsideVehicle());
        // A cart standing still burns nothing over a second of ticks.
        host.tick(20);
        assertEquals(24, fuel.getCartFuelLevel(id));

        // The levels fit 2.5 taken from 24 each second (21.5, 19, 16.5, 14) and read back rounded
        // to whole numbers.
        int[] expected = {22, 19, 17, 14};
        for (int level : expected) {
            // The velocity is set again each round so the cart is moving during every second.
            cart.setVelocity(new Vector(0.3, 0, 0));
            host.tick(20);
            assertEquals(level, fuel.getCartFuelLevel(id));
        }
        // The low-fuel title is shown once across the four seconds, not once a second.
        assertEquals(1, seen(alex, "[title] " + host.text("fuel-low-title1")));

        // In creative mode the moving cart burns nothing.
        alex.setGameMode(GameMode.CREATIVE);
        cart.setVelocity(new Vector(0.3, 0, 0));
        host.tick(20);
        assertEquals(14, fuel.getCartFuelLevel(id));
        alex.setGameMode(GameMode.SURVIVAL);

        // At zero fuel the dry title appears once and the cart is brought almost to a stop.
        fuel.setCartFuelLevel(id, 0);
        cart.setVelocity(new Vector(0.3, 0, 0));
        host.tick(20);
        assertEquals(1, seen(alex, "[title] " + host.text("fuel-dry-title1")));
        assertTrue(cart.getVelocity().length() < 0.05);
        // Five inputs with only the first flag set leave the cart still at fuel 0 but move it
        // faster than 0.1 at fuel 50.
        for (int level : new int[] {0, 50}) {
            fuel.setCartFuelLevel(id, level);
            for (int i = 0; i < 5; i++) {
                host.input(alex, true, false, false, false, false, false);
            }
            assertEquals(level > 0, cart.getVelocity().length() > 0.1);
        }
    }

    // ---- fuel cans ----

    @Test
    void aFuelCanRefuelsACartItsHolderMayRide() throws Exception {
        host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnCart(alex);
        UUID id = cart.getUniqueId();
        FuelHandler fuel = host.plugin.getFuelHandler();
        fuel.setCartFuelLevel(id, 30);

        // A player without rights to the cart is refused: the interaction is cancelled and fuel
        // stays at 30.
        StandInPlayer bob = host.join("Bob", false);
        bob.getInventory().setItemInMainHand(cans(1));
        assertTrue(rightClick(bob, cart).isCancelled());
        assertEquals(host.text("fuel-can-refuel-no-permission"), TestHost.last(bob));
        assertEquals(30, fuel.getCartFuelLevel(id));

        alex.getInventory().setItemInMainHand(cans(2));
        rightClick(alex, cart);
        // Each can adds 50: 30 becomes 80, and the second can stops at the cap of 100 rather than
        // 130, using up both cans.
        assertEquals(host.text("fuelcan-refuel-success", "old", "30", "new", "80"), TestHost.last(alex));
        rightClick(alex, cart);
        assertEquals(100, fuel.getCartFuelLevel(id));
        assertTrue(alex.getInventory().getItemInMainHand().getType().isAir());
        // Right-clicking with a can refuels instead of mounting the cart.
        assertFalse(alex.isInsideVehicle());

        alex.getInventory().setItemInMainHand(cans(1));
        // A full cart refuses the can and leaves it in the hand.
        rightClick(alex, cart);
        assertEquals(host.text("cart-fuel-full"), TestHost.last(alex));
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void aFuelCanIsNotDrinkPlaceableHiveOrCraftingMaterial() throws Exception {
        host = TestHost.start();
        StandInPlayer alex = host.join("Alex", false);
        // Drinking a can gives nausea and weakness at once and poison one tick later.
        Bukkit.getPluginManager().callEvent(new PlayerItemConsumeEvent(alex, cans(1), EquipmentSlot.HAND));
        assertEquals(host.text("fuel-can-consumed-warning"), TestHost.last(alex));
        assertTrue(alex.hasPotionEffect(PotionEffectType.CONFUSION));
        assertTrue(alex.hasPotionEffect(PotionEffectType.WEAKNESS));
        assertFalse(alex.hasPotionEffect(PotionEffectType.POISON));
        host.tick(1);
        assertTrue(alex.hasPotionEffect(PotionEffectType.POISON));

        Block hive = alex.getWorld().getBlockAt(3, 65, 3);
        // Placing the can as a block is cancelled.
        BlockPlaceEvent placing = new BlockPlaceEvent(hive, hive.getState(), hive.getRelative(BlockFace.DOWN), cans(1),
                alex, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(placing);
        assertTrue(placing.isCancelled());
        // On a beehive the can's right click is cancelled while an ordinary honey bottle's is not.
        hive.setType(Material.BEEHIVE);
        alex.getInventory().setItemInMainHand(cans(1));
        assertTrue(rightClick(alex, alex.getWorld().getBlockAt(3, 65, 3)).isCancelled());
        alex.getInventory().setItemInMainHand(new ItemStack(Material.HONEY_BOTTLE));
        assertFalse(rightClick(alex, alex.getWorld().getBlockAt(3, 65, 3)).isCancelled());

        // Fuel cans, repair kits and cart items all have the crafting result cleared to null,
        // while a plain honey bottle keeps the sugar result.
        ItemStack[] marked = {cans(1), host.plugin.getHealthHandler().createRepairKit(),
            host.plugin.getCartHandler().createFreecartItem()};
        for (ItemStack item : marked) {
            assertNull(craft(alex, item));
        }
        assertNotNull(craft(alex, new ItemStack(Material.HONEY_BOTTLE)));
    }

    /** The result a crafting grid holding the item and sugar cane shows. */
    private ItemStack craft(StandInPlayer player, ItemStack item) {
        // The grid has no holder; the event sees the item plus sugar cane with sugar already set
        // as the result, which a listener may clear.
        StandInCraftingInventory grid = new StandInCraftingInventory(null);
        grid.setMatrix(new ItemStack[] {item, new ItemStack(Material.SUGAR_CANE)});
        grid.setResult(new ItemStack(Material.SUGAR));
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(grid,
                new StandInInventoryView(player, grid, "Crafting"), false));
        return grid.getResult();
    }

    // ---- delivery ----

    @Test
    void aPaidDeliveryFliesInATakeOnlyChestThatDespawns() throws Exception {
        // The delivery takes 1 second to start and the chest despawns after 2 seconds.
        host = TestHost.start("freecarts.fuel-can.delivery-delay-seconds", 1,
                "freecarts.fuel-can.delivery-chest-despawn-time", 2);
        StandInPlayer alex = host.join("Alex", false);
        host.run(alex, "freecart delivery fuelcan 11");
        // 11 is over the maximum of 10.
        assertEquals(host.text("fuelcan-invalid-amount", "max", "10"), TestHost.last(alex));
        host.run(alex, "freecart delivery nails 1");
        assertEquals(host.text("invalid-item-type"), TestHost.last(alex));
        // The expected charges, 100 for two cans here and 75 for one in the refund test, fit a
        // fixed 50 plus 25 per can, so 99 falls short.
        host.server.economy().setBalance(alex.getUniqueId(), 99);
        host.run(alex, "freecart delivery fuelcan 2");
        assertEquals(host.text("fuelcan-insufficient-funds", "cost", "$100.00"), TestHost.last(alex));

        host.server.economy().setBalance(alex.getUniqueId(), 150);
        host.run(alex, "freecart delivery fuelcan 2");
        assertEquals(host.text("fuelcan-delivery-ordered", "time", "1"), TestHost.last(alex));
        // 150 minus 100 leaves 50.
        assertEquals(50, host.server.economy().getBalance(alex.getUniqueId()), 1e-9);
        host.run(alex, "freecart delivery repairkit 1");
        // A second order hits the cooldown; 59 is allowed as well in case a second passes before
        // the message.
        assertTrue(TestHost.last(alex).equals(host.text("fuelcan-delivery-cooldown", "time", "60"))
                || TestHost.last(alex).equals(host.text("fuelcan-delivery-cooldown", "time", "59")));

        StandInWorld world = (StandInWorld) alex.getWorld();
        // 21 ticks pass the 20-tick delay and one ghast appears.
        host.tick(21);
        assertEquals(1, world.getEntitiesByClass(Ghast.class).size());
        // After 100 more ticks a chest cart holds both cans as one stack of 2 in slot 0.
        host.tick(100);
        StorageMinecart chest = world.getEntitiesByClass(StorageMinecart.class).iterator().next();
        ItemStack delivered = chest.getInventory().getItem(0);
        assertTrue(delivered.isSimilar(cans(1)));
        assertEquals(2, delivered.getAmount());
        // After 105 more the chest rests at y 65, the player is told it arrived, and a timer
        // armour stand names the 2-second countdown.
        host.tick(105);
        assertEquals(host.text("fuelcan-delivery-arrived", "amount", "2"), TestHost.last(alex));
        assertEquals(65, chest.getLocation().getY(), 1e-9);
        ArmorStand timer = world.getEntitiesByClass(ArmorStand.class).iterator().next();
        assertTrue(timer.getCustomName().contains("2s"));

        // The chest is take-only: a click with dirt on the cursor is cancelled with a message,
        // while a click with an empty cursor goes through.
        alex.openInventory(chest.getInventory());
        alex.getOpenInventory().setCursor(new ItemStack(Material.DIRT));
        assertTrue(click(alex, 0).isCancelled());
        assertEquals(host.text("item-cant-place"), TestHost.last(alex));
        alex.getOpenInventory().setCursor(null);
        assertFalse(click(alex, 0).isCancelled());
        alex.closeInventory();

        // 41 ticks cover the 2-second despawn; chest and timer are removed and the player is told.
        host.tick(41);
        assertFalse(chest.isValid());
        assertFalse(timer.isValid());
        assertEquals(host.text("delivery-chest-removed"), TestHost.last(alex));
        // The ghast is gone after a further 100 ticks.
        host.tick(100);
        assertTrue(world.getEntitiesByClass(Ghast.class).isEmpty());
    }

    @Test
    void aDeliveryOrderedByAPlayerWhoLeavesBeforeItComesIsRefunded() throws Exception {
        host = TestHost.start("freecarts.fuel-can.delivery-delay-seconds", 1);
        StandInPlayer alex = host.join("Alex", false);
        host.server.economy().setBalance(alex.getUniqueId(), 100);
        host.run(alex, "freecart delivery fuelcan 1");
        // One can costs 75, taking 100 down to 25.
        assertEquals(25, host.server.economy().getBalance(alex.getUniqueId()), 1e-9);
        // Leaving before the 20-tick delay ends means no ghast spawns and the full 75 comes back.
        host.server.quit(alex);
        host.tick(21);
        assertTrue(alex.getWorld().getEntitiesByClass(Ghast.class).isEmpty());
        assertEquals(100, host.server.economy().getBalance(alex.getUniqueId()), 1e-9);
    }

    @Test
    void aDeliveryChestLeftInAnUnloadedChunkIsRemovedAfterTheNextEnable() throws Exception {
        host = TestHost.start("freecarts.fuel-can.delivery-delay-seconds", 1);
        StandInPlayer alex = host.join("Alex", false);
        host.server.economy().setBalance(alex.getUniqueId(), 100);
        host.run(alex, "freecart delivery fuelcan 1");
        // 230 ticks let the delivery land.
        host.tick(230);
        StandInWorld world = (StandInWorld) alex.getWorld();
        StorageMinecart chest = world.getEntitiesByClass(StorageMinecart.class).iterator().next();
        Location at = chest.getLocation();
        // Moving the player 500 blocks away lets the chest's chunk unload; ">> 4" turns block
        // coordinates into chunk coordinates.
        alex.teleport(new Location(world, 500, 65, 500));
        assertTrue(world.unloadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4));

        // The plugin restarts while the chunk is unloaded; loading it brings the chest back valid,
        // and within 20 ticks the chest and every armour stand are gone.
        host.server.disablePlugins();
        host.server.enablePlugins();
        world.loadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        assertTrue(chest.isValid());
        host.tick(20);
        assertFalse(chest.isValid());
        List<Entity> left = world.getEntities().stream().filter(e -> e instanceof ArmorStand).toList();
        assertTrue(left.isEmpty());
    }
}
