/*
 * Checks how a freecart's health changes under hits, projectiles, mob touches, explosions, crashes
 * and falls, and how a repair kit restores it. Events are fired straight through the Bukkit plugin
 * manager, so the plug-in's listeners run before the call returns, and health is then read back
 * from the health handler. Carts sit 10 blocks apart along x at z 20.5, so each damage source in a
 * test reaches only its own cart; tests that need several carts set max-carts-per-player to -1.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.rightClick;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.vehicle.VehicleBlockCollisionEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.extra.StandInPackets;

class CartHealthJobsTest {

    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    /** A new freecart through /freecart spawn, moved to x, y, 20 (ground top is y 64). */
    private Minecart cartAt(StandInPlayer owner, double x, double y) {
        Minecart cart = host.spawnCart(owner);
        // The +0.5 centres the cart on its block column.
        assertTrue(cart.teleport(new Location(cart.getWorld(), x + 0.5, y, 20.5)));
        return cart;
    }

    private int health(Minecart cart) {
        return host.plugin.getHealthHandler().getCartHealth(cart.getUniqueId());
    }

    /** Fires the vanilla damage event; returns whether the plug-in cancelled it. */
    private static boolean hit(Minecart cart, Entity attacker) {
        // The event carries 1.0, but the plug-in applies its own amounts instead: 2 for a sword, 4
        // for an arrow, 1 for a chicken.
        VehicleDamageEvent event = new VehicleDamageEvent(cart, attacker, 1.0);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /** Lifts the cart by height blocks, seats the rider with a right-click and lets it fall. */
    private void dropWithRider(Minecart cart, double height, StandInPlayer rider) {
        // The rider is seated after the lift, so the whole fall happens with him aboard; 30 ticks
        // leave time to land.
        assertTrue(cart.teleport(cart.getLocation().add(0, height, 0)));
        rightClick(rider, cart);
        assertSame(cart, rider.getVehicle());
        host.tick(30);
    }

    @Test
    void weaponsShotsMobsAndExplosionsWearTheCartDown() throws Exception {
        host = TestHost.start("freecarts.ownership.max-carts-per-player", -1);
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        Minecart hitCart = cartAt(steve, 0, 65);
        Minecart shotCart = cartAt(steve, 10, 65);
        Minecart mobCart = cartAt(steve, 20, 65);
        Minecart nearBlast = cartAt(steve, 40, 65);
        Minecart farBlast = cartAt(steve, 50, 65);

        // Steve rides; Alex's bare hand does nothing, an allowed sword takes 2 and the rider is told.
        rightClick(steve, hitCart);
        assertSame(hitCart, steve.getVehicle());
        assertTrue(hit(hitCart, alex), "vanilla damage always cancelled");
        assertEquals(100, health(hitCart));
        // A held sword takes the cart from 100 to 98.
        alex.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        hit(hitCart, alex);
        assertEquals(98, health(hitCart));
        assertEquals(host.text("cart-damaged"), TestHost.last(steve));
        hit(hitCart, alex);
        assertEquals(98, health(hitCart), "second hit within 700 ms ignored");

        // The arrow spawns 2 above the cart, the hit event records it striking the cart, and the
        // damage event then takes 4 (100 to 96).
        Arrow arrow = steve.getWorld().spawn(shotCart.getLocation().add(0, 2, 0), Arrow.class);
        Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(arrow, shotCart));
        hit(shotCart, arrow);
        assertEquals(96, health(shotCart));

        hit(mobCart, steve.getWorld().spawn(mobCart.getLocation().add(2, 0, 0), Creeper.class));
        assertEquals(100, health(mobCart), "a creeper's touch does nothing");
        hit(mobCart, steve.getWorld().spawn(mobCart.getLocation().add(2, 0, 0), Chicken.class));
        assertEquals(99, health(mobCart));

        // TNT 3 blocks away takes 20 * (1 - 3/6); 7 blocks away is out of reach.
        TNTPrimed tnt = steve.getWorld().spawn(new Location(steve.getWorld(), 43.5, 65, 20.5), TNTPrimed.class);
        // The TNT at x 43.5 is 3 blocks from nearBlast at 40.5 (20 * 0.5 = 10 damage, leaving 90)
        // and 7 from farBlast at 50.5, beyond the 6-block reach.
        Bukkit.getPluginManager().callEvent(new EntityExplodeEvent(tnt, tnt.getLocation(), List.of(), 1f,
                ExplosionResult.DESTROY));
        assertEquals(90, health(nearBlast));
        assertEquals(100, health(farBlast));
        // The new health is also written into the cart's own data container.
        assertEquals(90, nearBlast.getPersistentDataContainer().get(
                host.key("cart_health"), org.bukkit.persistence.PersistentDataType.INTEGER));
    }

    @Test
    void aFastCrashIntoAPublicStationBreaksTheCartEvenRightAfterAHit() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        // The station item is given with arguments 1,1,2 and placed at x 10, z 10, so its block is
        // at y 65 just above the ground.
        host.run(steve, "freecart fuelstation give 1,1,2");
        assertTrue(TestHost.place(steve, 10, 10));
        assertEquals(host.text("station-placed"), TestHost.last(steve));
        Block block = steve.getWorld().getBlockAt(10, 65, 10);

        Minecart cart = cartAt(steve, 0, 65);
        steve.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        hit(cart, steve);
        assertEquals(98, health(cart));
        // After the sword hit (98), a 0.6 crash still takes the cart to 0, so the hit cooldown
        // does not block crash damage.
        cart.setVelocity(new Vector(0, 0, 0.6));
        Bukkit.getPluginManager().callEvent(new VehicleBlockCollisionEvent(cart, block));
        assertEquals(0, health(cart));
    }

    @Test
    void fallsWithARiderHurtTheCartAndABreakStopsIt() throws Exception {
        host = TestHost.start("freecarts.ownership.max-carts-per-player", -1);
        StandInPlayer steve = host.join("Steve", true);
        Minecart safe = cartAt(steve, 0, 65);
        Minecart hard = cartAt(steve, 10, 65);
        Minecart fatal = cartAt(steve, 20, 65);

        // 5 blocks: within the safe height, neither cart nor rider is hurt.
        dropWithRider(safe, 5, steve);
        assertEquals(65, safe.getLocation().getY(), 1e-6);
        assertEquals(100, health(safe));
        assertEquals(20, steve.getHealth(), 1e-6);

        // 9 blocks: 5 + 20 * (9 - 7) / (11 - 7) = 15 to the cart; the rider's 6 is cut to 6 * 0.2.
        dropWithRider(hard, 9, steve);
        assertEquals(85, health(hard));
        assertEquals(20 - 1.2, steve.getHealth(), 1e-6);
        assertEquals(host.text("cart-damaged"), TestHost.last(steve));

        // 12 blocks: past the instant-break height, the cart breaks and throws its rider off.
        dropWithRider(fatal, 12, steve);
        assertEquals(0, health(fatal));
        assertNull(steve.getVehicle());
        assertEquals(host.text("cart-destroyed"), TestHost.last(steve));

        // A broken cart can't be driven.
        rightClick(steve, fatal);
        assertSame(fatal, steve.getVehicle());
        // W is held for 5 ticks, yet z stays 20.5 and speed 0, so a cart at zero health does not
        // move even though Steve can still mount it.
        StandInPackets.playerInput(steve, true, false, false, false, false, false);
        host.tick(5);
        assertEquals(20.5, fatal.getLocation().getZ(), 1e-6);
        assertEquals(0, fatal.getVelocity().length(), 1e-6);
    }

    @Test
    void aRepairKitRestoresFullHealthOnceAndIsRefusedAtFull() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = cartAt(steve, 0, 65);
        host.run(steve, "freecart give repairkit");
        ItemStack kit = steve.getInventory().getItemInMainHand();
        // The given kit matches a freshly created repair kit.
        assertTrue(kit.isSimilar(host.plugin.getHealthHandler().createRepairKit()));

        // At full health the kit is refused and kept, and the click does not seat Steve.
        rightClick(steve, cart);
        assertEquals(host.text("cart-full-health"), TestHost.last(steve));
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount(), "kit kept");
        assertNull(steve.getVehicle(), "the kit click does not mount");

        // An axe hit drops health to 98 before the kit is used.
        steve.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_AXE));
        hit(cart, steve);
        assertEquals(98, health(cart));
        steve.getInventory().setItemInMainHand(kit);
        // The kit restores 98 to 100 and the single kit is used up.
        rightClick(steve, cart);
        assertEquals(100, health(cart));
        assertEquals(host.text("cart-repaired", "old", "98", "new", "100"), TestHost.last(steve));
        assertEquals(Material.AIR, steve.getInventory().getItemInMainHand().getType(), "kit used up");
    }
}
