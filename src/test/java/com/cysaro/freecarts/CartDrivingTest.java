package com.cysaro.freecarts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Minecart;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.extra.StandInPackets;

/** Job 4 of the cart jobs: riding and driving a freecart. */
class CartDrivingTest {

    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.close();
        }
    }

    /** The player spawns a cart (2 blocks ahead, facing +Z) and gets the cart back. */
    private Minecart spawn(StandInPlayer player) {
        host.run(player, "freecart spawn");
        return (Minecart) player.getWorld().getEntities().stream()
                .filter(e -> e instanceof Minecart
                        && host.plugin.getOwnershipHandler().isOwner(e.getUniqueId(), player.getUniqueId()))
                .reduce((a, b) -> b).orElseThrow();
    }

    private PlayerInteractEntityEvent click(StandInPlayer player, Minecart cart) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, cart, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** Sends PLAYER_INPUT and runs one tick; returns the cart's velocity after it. */
    private Vector drive(StandInPlayer player, Minecart cart, boolean w, boolean s, boolean a, boolean d) {
        assertTrue(StandInPackets.playerInput(player, w, s, a, d, false, false).isCancelled());
        host.tick(1);
        return cart.getVelocity();
    }

    private static void assertVector(double x, double z, Vector v) {
        assertEquals(x, v.getX(), 1e-9, "x of " + v);
        assertEquals(z, v.getZ(), 1e-9, "z of " + v);
    }

    @Test
    void ownerMountsWithInstructionsAndDrivesAlongTheLook() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = spawn(steve);

        assertTrue(click(steve, cart).isCancelled());
        assertEquals(cart, steve.getVehicle());
        assertEquals(host.text("enter-instructions"), TestHost.last(steve));

        // Facing +Z the rider's right is -X: forward 0.3, reverse 0.3*0.7, strafe 0.3*0.8.
        assertVector(0, 0.3, drive(steve, cart, true, false, false, false));
        assertEquals(2.5, cart.getMaxSpeed(), 1e-9);
        assertVector(0, -0.21, drive(steve, cart, false, true, false, false));
        assertVector(-0.24, 0, drive(steve, cart, false, false, false, true));
        // Keys held together add up from the look direction each time.
        assertVector(0, 0.09, drive(steve, cart, true, true, false, false));
        assertVector(0, 0, drive(steve, cart, false, false, true, true));
        steve.setRotation(-90, 0);
        assertVector(0.3, 0, drive(steve, cart, true, false, false, false));

        // No key: friction 0.9 per tick.
        assertVector(0.27, 0, drive(steve, cart, false, false, false, false));
        assertVector(0.243, 0, drive(steve, cart, false, false, false, false));

        // STEER_VEHICLE: positive sideways is left (+X when facing +Z).
        steve.setRotation(0, 0);
        assertTrue(StandInPackets.steerVehicle(steve, 0.98f, 0.98f, false, false).isCancelled());
        host.tick(1);
        assertVector(0.24, 0.3, cart.getVelocity());
    }

    @Test
    void speedIsClampedToMaxAndNoFuelOrHealthMeansNoDrive() throws Exception {
        host = TestHost.start("freecarts.speed.base", 3.0);
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = spawn(steve);
        click(steve, cart);

        assertVector(0, 2.0, drive(steve, cart, true, false, false, false));
        // Forward plus strafe (-2.4, 3.0) is scaled down to length 2.0.
        double len = Math.sqrt(2.4 * 2.4 + 3.0 * 3.0);
        assertVector(-2.4 / len * 2, 3.0 / len * 2, drive(steve, cart, true, false, false, true));

        UUID id = cart.getUniqueId();
        cart.setVelocity(new Vector());
        host.plugin.getFuelHandler().setCartFuelLevel(id, 0);
        assertVector(0, 0, drive(steve, cart, true, false, false, false));
        host.plugin.getFuelHandler().setCartFuelLevel(id, 50);
        host.plugin.getHealthHandler().setCartHealth(id, 0);
        assertVector(0, 0, drive(steve, cart, true, false, false, false));
        host.plugin.getHealthHandler().setCartHealth(id, 50);
        assertVector(0, 2.0, drive(steve, cart, true, false, false, false));
    }

    @Test
    void aHeldKeyStepsUpOntoOneBlockButNotATwoBlockWall() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = spawn(steve);
        click(steve, cart);
        int x = cart.getLocation().getBlockX();
        int z = cart.getLocation().getBlockZ() + 1;

        steve.getWorld().getBlockAt(x, 65, z).setType(Material.STONE);
        steve.getWorld().getBlockAt(x, 66, z).setType(Material.STONE);
        assertEquals(0, drive(steve, cart, true, false, false, false).getY(), 1e-9);
        steve.getWorld().getBlockAt(x, 66, z).setType(Material.AIR);
        assertEquals(0.5, drive(steve, cart, true, false, false, false).getY(), 1e-9);
    }

    @Test
    void onlyOwnersAuthorizedPlayersAndAllowedGuestsMount() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = spawn(steve);

        assertTrue(click(alex, cart).isCancelled());
        assertNull(alex.getVehicle());
        assertEquals(host.text("not-owner"), TestHost.last(alex));
        alex.setSneaking(true);
        click(alex, cart);
        assertEquals(host.text("not-owner"), TestHost.last(alex));
        assertNotEquals(host.text("main-gui-menu-name"), alex.getOpenInventory().getTitle());

        host.plugin.getOwnershipHandler().addAuthorizedPlayer(cart.getUniqueId(), steve.getUniqueId(),
                alex.getUniqueId());
        alex.setSneaking(false);
        click(alex, cart);
        assertEquals(cart, alex.getVehicle());
        // An occupied cart takes no second rider.
        click(steve, cart);
        assertNull(steve.getVehicle());

        host.close();
        host = TestHost.start("freecarts.ownership.allow-guest-riding", true);
        steve = host.join("Steve", false);
        StandInPlayer bob = host.join("Bob", false);
        cart = spawn(steve);
        click(bob, cart);
        assertEquals(cart, bob.getVehicle());
    }

    @Test
    void sneakRightClickOpensTheCartMenu() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = spawn(steve);
        steve.setRotation(0, 35);
        steve.setSneaking(true);

        assertTrue(click(steve, cart).isCancelled());
        assertNull(steve.getVehicle());
        assertEquals(host.text("main-gui-menu-name"), steve.getOpenInventory().getTitle());
    }

    @Test
    void bedrockRidersGetTheirInstructionsAndLeaveWithJump() throws Exception {
        host = TestHost.start();
        StandInPlayer bob = host.server.join("Bob", false, true);
        Minecart cart = spawn(bob);
        host.plugin.getUpgradeHandler().getOrCreateUpgrades(cart.getUniqueId()).nitroLevel = 1;

        click(bob, cart);
        int n = bob.received.size();
        assertEquals(host.text("enter-instructions-geyser"), bob.received.get(n - 2));
        assertEquals(host.text("nitro-instructions-geyser"), bob.received.get(n - 1));

        // Shift does not unmount a Bedrock rider; jump does.
        StandInPackets.playerInput(bob, false, false, false, false, false, true);
        host.tick(1);
        assertEquals(cart, bob.getVehicle());
        StandInPackets.playerInput(bob, false, false, false, false, true, false);
        host.tick(1);
        assertNull(bob.getVehicle());
    }

    @Test
    void javaJumpFiresNitroOrWarnsOnceAndShiftLeavesAndClearsTheInput() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = spawn(steve);
        click(steve, cart);
        assertEquals(host.text("enter-instructions"), TestHost.last(steve));

        StandInPackets.playerInput(steve, false, false, false, false, true, false);
        host.tick(1);
        StandInPackets.playerInput(steve, false, false, false, false, true, false);
        host.tick(1);
        assertEquals(1, steve.received.stream().filter(host.text("upgrade-dont-have-nitro")::equals).count());

        host.plugin.getUpgradeHandler().getOrCreateUpgrades(cart.getUniqueId()).nitroLevel = 1;
        StandInPackets.playerInput(steve, true, false, false, false, true, false);
        host.tick(1);
        assertEquals(host.text("upgrade-nitro-activated"), TestHost.last(steve));
        assertVector(0, 0.45, drive(steve, cart, true, false, false, false));

        // Shift leaves the cart; leaving drops the held input, so re-mounting in the same tick
        // does not drive along the new look.
        StandInPackets.playerInput(steve, true, false, false, false, false, true);
        host.tick(1);
        assertNull(steve.getVehicle());
        click(steve, cart);
        StandInPackets.playerInput(steve, true, false, false, false, false, false);
        steve.leaveVehicle();
        click(steve, cart);
        steve.setRotation(-90, 0);
        host.tick(1);
        assertEquals(0, cart.getVelocity().getX(), 1e-9);
    }
}
