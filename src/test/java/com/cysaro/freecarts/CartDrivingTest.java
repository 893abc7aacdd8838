/*
 * Tests mounting, driving, coasting, step-up and leaving a freecart by sending rider input packets
 * and ticking the server. drive() is the shared path: it sends a PLAYER_INPUT with the four
 * movement keys, requires that the plug-in cancelled the packet, ticks once and returns the cart's
 * velocity, so each assertion sees exactly one tick of the plug-in's movement handling. Yaw 0
 * faces +Z and yaw -90 faces +X, and the expected vectors rely on this.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.rightClick;
import static com.cysaro.freecarts.TestHost.seen;
import static com.cysaro.freecarts.TestHost.title;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Minecart;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.extra.StandInPackets;

/** Riding and driving a freecart. */
class CartDrivingTest {

    /**
     * Each test assigns this and stop() closes it, including after a test that swaps in a second
     * host.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.close();
        }
    }

    /** Sends PLAYER_INPUT and runs one tick; returns the cart's velocity after it. */
    private Vector drive(StandInPlayer player, Minecart cart, boolean w, boolean s, boolean a, boolean d) {
        // A packet that is not cancelled fails here, so input the plug-in ignored shows up as a
        // failure rather than as a zero velocity.
        assertTrue(StandInPackets.playerInput(player, w, s, a, d, false, false).isCancelled());
        host.tick(1);
        return cart.getVelocity();
    }

    /**
     * Only X and Z are compared, within 1e-9; vertical speed is checked separately where it
     * matters.
     */
    private static void assertVector(double x, double z, Vector v) {
        assertEquals(x, v.getX(), 1e-9, "x of " + v);
        assertEquals(z, v.getZ(), 1e-9, "z of " + v);
    }

    @Test
    void ownerMountsWithInstructionsAndDrivesAlongTheLook() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = host.spawnCart(steve);

        // The click event is cancelled and the plug-in seats Steve itself.
        assertTrue(rightClick(steve, cart).isCancelled());
        assertEquals(cart, steve.getVehicle());
        assertEquals(host.text("enter-instructions"), TestHost.last(steve));

        // Facing +Z the rider's right is -X: forward 0.3, reverse 0.3*0.7, strafe 0.3*0.8.
        assertVector(0, 0.3, drive(steve, cart, true, false, false, false));
        // After the first drive the cart's max speed reads 2.5.
        assertEquals(2.5, cart.getMaxSpeed(), 1e-9);
        assertVector(0, -0.21, drive(steve, cart, false, true, false, false));
        assertVector(-0.24, 0, drive(steve, cart, false, false, false, true));
        // Keys held together add up from the look direction each time.
        assertVector(0, 0.09, drive(steve, cart, true, true, false, false));
        // W plus S above nets 0.3 - 0.21 = 0.09; A plus D nets 0.24 - 0.24 = 0.
        assertVector(0, 0, drive(steve, cart, false, false, true, true));
        // Yaw -90 faces +X, so forward now gives +0.3 on X.
        steve.setRotation(-90, 0);
        assertVector(0.3, 0, drive(steve, cart, true, false, false, false));

        // No key: friction 0.9 per tick on X and Z; a rising cart keeps its vertical speed.
        assertVector(0.27, 0, drive(steve, cart, false, false, false, false));
        // A second coasting tick gives 0.27 * 0.9 = 0.243 on X, while the 0.5 upward speed passes
        // through unchanged.
        cart.setVelocity(new Vector(0.27, 0.5, 0));
        Vector coasting = drive(steve, cart, false, false, false, false);
        assertVector(0.243, 0, coasting);
        assertEquals(0.5, coasting.getY(), 1e-9);

        // STEER_VEHICLE: positive sideways is left (+X when facing +Z).
        steve.setRotation(0, 0);
        // Both values at 0.98 give the full forward 0.3 on Z and the full strafe 0.24 on X, the
        // same result as the keyboard path.
        assertTrue(StandInPackets.steerVehicle(steve, 0.98f, 0.98f, false, false).isCancelled());
        host.tick(1);
        assertVector(0.24, 0.3, cart.getVelocity());
    }

    @Test
    void speedIsClampedToMaxAndNoFuelOrHealthMeansNoDrive() throws Exception {
        // Base speed 3.0 is above the limit, so forward alone is capped at 2.0.
        host = TestHost.start("freecarts.speed.base", 3.0);
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = host.spawnCart(steve);
        rightClick(steve, cart);

        assertVector(0, 2.0, drive(steve, cart, true, false, false, false));
        // Forward plus strafe (-2.4, 3.0) is scaled down to length 2.0.
        double len = Math.sqrt(2.4 * 2.4 + 3.0 * 3.0);
        assertVector(-2.4 / len * 2, 3.0 / len * 2, drive(steve, cart, true, false, false, true));

        UUID id = cart.getUniqueId();
        // Velocity is zeroed first, so a zero result can only mean the plug-in refused to drive.
        cart.setVelocity(new Vector());
        host.plugin.getFuelHandler().setCartFuelLevel(id, 0);
        assertVector(0, 0, drive(steve, cart, true, false, false, false));
        host.plugin.getFuelHandler().setCartFuelLevel(id, 50);
        host.plugin.getHealthHandler().setCartHealth(id, 0);
        assertVector(0, 0, drive(steve, cart, true, false, false, false));
        host.plugin.getHealthHandler().setCartHealth(id, 50);
        // With fuel and health both back at 50, driving resumes at the capped 2.0.
        assertVector(0, 2.0, drive(steve, cart, true, false, false, false));
    }

    @Test
    void aHeldKeyStepsUpOntoOneBlockButNotATwoBlockWall() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = host.spawnCart(steve);
        rightClick(steve, cart);
        // The blocks go one step ahead along +Z, the direction Steve faces.
        int x = cart.getLocation().getBlockX();
        int z = cart.getLocation().getBlockZ() + 1;

        // Stones at y 65 and 66, above ground top 64, form a two-high wall, and the cart gets no
        // upward speed.
        steve.getWorld().getBlockAt(x, 65, z).setType(Material.STONE);
        steve.getWorld().getBlockAt(x, 66, z).setType(Material.STONE);
        assertEquals(0, drive(steve, cart, true, false, false, false).getY(), 1e-9);
        steve.getWorld().getBlockAt(x, 66, z).setType(Material.AIR);
        // With only the y 65 block left, forward gives an upward 0.5.
        assertEquals(0.5, drive(steve, cart, true, false, false, false).getY(), 1e-9);
    }

    @Test
    void onlyOwnersAuthorizedPlayersAndAllowedGuestsMount() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnCart(steve);

        // A non-owner's click is cancelled, does not seat him and tells him he is not the owner.
        assertTrue(rightClick(alex, cart).isCancelled());
        assertNull(alex.getVehicle());
        assertEquals(host.text("not-owner"), TestHost.last(alex));
        // Sneaking gives the same refusal and does not open the cart menu for a non-owner.
        alex.setSneaking(true);
        rightClick(alex, cart);
        assertEquals(host.text("not-owner"), TestHost.last(alex));
        assertNotEquals(host.text("main-gui-menu-name"), title(alex));

        // Authorizes Alex directly through the handler, with Steve as the owner granting it.
        host.plugin.getOwnershipHandler().addAuthorizedPlayer(cart.getUniqueId(), steve.getUniqueId(),
                alex.getUniqueId());
        alex.setSneaking(false);
        rightClick(alex, cart);
        assertEquals(cart, alex.getVehicle());
        // An occupied cart takes no second rider.
        rightClick(steve, cart);
        assertNull(steve.getVehicle());

        // A second host with guest riding enabled lets Bob, who has no grant, mount.
        host.close();
        host = TestHost.start("freecarts.ownership.allow-guest-riding", true);
        steve = host.join("Steve", false);
        StandInPlayer bob = host.join("Bob", false);
        cart = host.spawnCart(steve);
        rightClick(bob, cart);
        assertEquals(cart, bob.getVehicle());
    }

    @Test
    void sneakRightClickOpensTheCartMenu() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = host.spawnCart(steve);
        steve.setRotation(0, 35);
        steve.setSneaking(true);

        // Sneaking turns the click into opening the menu, and the owner is not seated.
        assertTrue(rightClick(steve, cart).isCancelled());
        assertNull(steve.getVehicle());
        assertEquals(host.text("main-gui-menu-name"), title(steve));
    }

    @Test
    void bedrockRidersGetTheirInstructionsAndLeaveWithJump() throws Exception {
        host = TestHost.start();
        // The extra join flag is what makes Bob receive the -geyser instruction texts below.
        StandInPlayer bob = host.server.join("Bob", false, true);
        Minecart cart = host.spawnCart(bob);
        // Nitro level 1 adds the nitro instruction right after the enter instruction.
        host.plugin.getUpgradeHandler().getOrCreateUpgrades(cart.getUniqueId()).nitroLevel = 1;

        rightClick(bob, cart);
        int n = bob.received.size();
        assertEquals(host.text("enter-instructions-geyser"), bob.received.get(n - 2));
        assertEquals(host.text("nitro-instructions-geyser"), bob.received.get(n - 1));

        // Shift does not unmount a Bedrock rider; jump does.
        host.input(bob, false, false, false, false, false, true);
        assertEquals(cart, bob.getVehicle());
        host.input(bob, false, false, false, false, true, false);
        assertNull(bob.getVehicle());
    }

    @Test
    void javaJumpFiresNitroOrWarnsOnceAndShiftLeavesAndClearsTheInput() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", false);
        Minecart cart = host.spawnCart(steve);
        rightClick(steve, cart);
        assertEquals(host.text("enter-instructions"), TestHost.last(steve));

        // Two jumps without nitro produce the warning only once.
        host.input(steve, false, false, false, false, true, false);
        host.input(steve, false, false, false, false, true, false);
        assertEquals(1, seen(steve, host.text("upgrade-dont-have-nitro")));

        host.plugin.getUpgradeHandler().getOrCreateUpgrades(cart.getUniqueId()).nitroLevel = 1;
        // With nitro the jump activates it, and the next forward tick gives 0.45, 1.5 times the
        // plain 0.3.
        host.input(steve, true, false, false, false, true, false);
        assertEquals(host.text("upgrade-nitro-activated"), TestHost.last(steve));
        assertVector(0, 0.45, drive(steve, cart, true, false, false, false));

        // Shift leaves the cart; leaving drops the held input, so re-mounting in the same tick
        // does not drive along the new look.
        host.input(steve, true, false, false, false, false, true);
        assertNull(steve.getVehicle());
        rightClick(steve, cart);
        // W is held, then the rider leaves and remounts; after turning to +X one tick gives no X
        // speed, showing the held W was dropped on leaving.
        StandInPackets.playerInput(steve, true, false, false, false, false, false);
        steve.leaveVehicle();
        rightClick(steve, cart);
        steve.setRotation(-90, 0);
        host.tick(1);
        assertEquals(0, cart.getVelocity().getX(), 1e-9);
    }
}
