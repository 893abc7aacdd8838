/*
 * Drives the autopilot follow mode end to end through player commands on a started TestHost. It
 * covers toggling and status, steering toward the owner, jumping to a far owner or into another
 * world, climbing a step, slowing when damaged, running out of fuel, quitting, restoring after
 * re-enable, and the refusals. Each test starts its own host, and the after-each hook closes it.
 * Time moves only through host.tick or a direct scheduler tick, so every position check is tied to
 * a known number of ticks.
 */
package com.cysaro.freecarts;

import static com.cysaro.freecarts.TestHost.lookAt;
import static com.cysaro.freecarts.TestHost.rightClick;
import static com.cysaro.freecarts.TestHost.seen;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cysaro.freecarts.autopilot.AutopilotHandler;

import standin.StandInScheduler;
import standin.entity.StandInPlayer;
import standin.world.StandInWorld;

class AutopilotJobsTest {

    /**
     * Set by each test from TestHost.start; stays null if a test fails before that call.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        // The null check keeps a failed start from also failing the cleanup with a
        // NullPointerException.
        if (host != null) host.close();
    }

    private void moveTo(Player player, double dx, double dz) {
        // Keeps y and the facing direction, so only the horizontal offset changes.
        player.teleport(player.getLocation().add(dx, 0, dz));
    }

    /** The owner walks 20 blocks east; returns how far east the cart went in the next tick. */
    private double stepAfterOwnerMoves(Player owner, Minecart cart) {
        moveTo(owner, 20, 0);
        // Taken before the tick, so the difference is exactly one tick of travel; 0.35 here means
        // the follow speed.
        double x = cart.getLocation().getX();
        host.tick(1);
        return cart.getLocation().getX() - x;
    }

    @Test
    void followTheOwnerThenStatusAndOff() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = host.spawnAndLook(steve);
        UUID id = cart.getUniqueId();
        AutopilotHandler autopilot = host.plugin.getAutopilotHandler();

        host.run(steve, "freecart autopilot status");
        assertEquals(host.text("autopilot-status-inactive"), TestHost.last(steve));
        host.run(steve, "freecart autopilot follow");
        assertEquals(host.text("autopilot-follow-enabled"), TestHost.last(steve));
        host.run(steve, "freecart autopilot status");
        assertEquals(host.text("autopilot-status-active", "mode", host.text("autopilot-mode-follow")), TestHost.last(steve));
        assertEquals("FOLLOW_OWNER", cart.getPersistentDataContainer().get(
                host.key("autopilot_mode"), PersistentDataType.STRING));

        // Owner walks 20 blocks east: the cart steers toward them at the follow speed and uses fuel.
        assertEquals(0.35, stepAfterOwnerMoves(steve, cart), 0.01);
        // With the tick inside stepAfterOwnerMoves this makes 60 ticks. At 0.35 blocks per tick
        // that is up to 21 blocks, enough to close the 20-block gap to under 4.5.
        host.tick(59);
        assertTrue(cart.getLocation().distance(steve.getLocation()) < 4.5, "cart caught up");
        assertTrue(host.plugin.getFuelHandler().getCartFuelLevel(id) < 100, "fuel used");

        // Within the idle distance it brakes.
        host.tick(20);
        assertEquals(0, cart.getVelocity().getX(), 0.01);

        // follow toggles it off.
        lookAt(steve, cart);
        host.run(steve, "freecart autopilot follow");
        assertEquals(host.text("autopilot-disabled"), TestHost.last(steve));
        // Checks both ways out: off on an inactive cart gives autopilot-not-active, while off
        // after follow disables it.
        host.run(steve, "freecart autopilot off");
        assertEquals(host.text("autopilot-not-active"), TestHost.last(steve));
        host.run(steve, "freecart autopilot follow");
        host.run(steve, "freecart autopilot off");
        assertEquals(host.text("autopilot-disabled"), TestHost.last(steve));
        assertFalse(autopilot.isActive(id));
        // The stored mode key is removed as well, so nothing is left for a restore on enable.
        assertFalse(cart.getPersistentDataContainer().has(host.key("autopilot_mode"),
                PersistentDataType.STRING));
    }

    @Test
    void farOwnerGetsTheCartBesideThemOnTheGroundAndMountingEndsIt() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = host.spawnAndLook(steve);
        host.run(steve, "freecart autopilot follow");

        // Beyond the teleport distance (48): put 2 blocks east of the owner, standing on the ground (top y=64).
        // Only the tasks run here, before the world's physics could push a cart out of the ground.
        moveTo(steve, 100, 0);
        ((StandInScheduler) host.server.getScheduler()).tick();
        // Expected spot is exactly owner x + 2, one block above the ground's top layer.
        assertEquals(steve.getLocation().getX() + 2, cart.getLocation().getX(), 1e-9);
        assertEquals(StandInWorld.GROUND_Y + 1, cart.getLocation().getY(), 1e-9);

        // Another world: the cart follows the owner there.
        StandInWorld other = new StandInWorld(host.server, "other");
        host.server.addWorld(other);
        steve.teleport(other.getSpawnLocation());
        host.tick(1);
        assertSame(other, cart.getWorld());
        // Only x is offset beside the owner, so z matches exactly.
        assertEquals(steve.getLocation().getZ(), cart.getLocation().getZ(), 1e-9);

        // The owner getting in ends the autopilot.
        lookAt(steve, cart);
        // Mounting is a plain right click on the cart entity, which the owner is now facing.
        rightClick(steve, cart);
        assertSame(cart, steve.getVehicle());
        assertTrue(steve.received.contains(host.text("autopilot-cancelled-mounted")));
        assertFalse(host.plugin.getAutopilotHandler().isActive(cart.getUniqueId()));
    }

    @Test
    void stepsUpABlockAndSlowsWhenDamaged() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = host.spawnAndLook(steve);
        host.run(steve, "freecart autopilot follow");
        Location start = cart.getLocation();
        // A one-block-high platform starting two blocks east of the cart, where the owner stands.
        for (int x = 2; x <= 14; x++) {
            for (int z = -3; z <= 3; z++) {
                cart.getWorld().getBlockAt(start.getBlockX() + x, StandInWorld.GROUND_Y + 1, start.getBlockZ() + z).setType(Material.STONE);
            }
        }
        steve.teleport(new Location(steve.getWorld(), start.getX() + 10, StandInWorld.GROUND_Y + 2, start.getZ()));
        host.tick(30);
        assertTrue(cart.getLocation().getX() > start.getX() + 3, "got past the step: " + cart.getLocation());
        // y at GROUND_Y + 2 means the cart is standing on the platform rather than pressed against
        // its edge.
        assertEquals(StandInWorld.GROUND_Y + 2, cart.getLocation().getY(), 0.01);

        // At or below the health threshold (20) the follow speed is halved.
        host.plugin.getHealthHandler().setCartHealth(cart.getUniqueId(), 10);
        // 0.175 is half of the 0.35 follow speed, as health 10 is at or below the threshold.
        assertEquals(0.175, stepAfterOwnerMoves(steve, cart), 0.01);
    }

    @Test
    void outOfFuelWarnsAndQuittingEndsIt() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = host.spawnAndLook(steve);
        UUID id = cart.getUniqueId();
        host.run(steve, "freecart autopilot follow");
        // With zero fuel the cart must not move at all, yet the autopilot stays on.
        host.plugin.getFuelHandler().setCartFuelLevel(id, 0);
        moveTo(steve, 20, 0);
        Location before = cart.getLocation();
        host.tick(5);
        assertEquals(before.getX(), cart.getLocation().getX(), 1e-9);
        // Over 5 ticks the warning is sent once, not once per tick.
        assertEquals(1, seen(steve, host.text("autopilot-out-of-fuel")));
        assertTrue(host.plugin.getAutopilotHandler().isActive(id));

        // Quitting both ends the autopilot and clears the stored mode.
        host.server.quit(steve);
        assertFalse(host.plugin.getAutopilotHandler().isActive(id));
        assertFalse(cart.getPersistentDataContainer().has(host.key("autopilot_mode"),
                PersistentDataType.STRING));
    }

    @Test
    void storedModeIsRestoredOnEnableWithTheOwnerOnline() throws Exception {
        host = TestHost.start();
        StandInPlayer steve = host.join("Steve", true);
        Minecart cart = host.spawnAndLook(steve);
        host.run(steve, "freecart autopilot follow");
        // The plug-in stops and enables again while the cart stays loaded and its owner online.
        host.server.disablePlugins();
        host.server.enablePlugins();
        assertTrue(host.plugin.getAutopilotHandler().isActive(cart.getUniqueId()));
        assertTrue(stepAfterOwnerMoves(steve, cart) > 0);
    }

    @Test
    void refusesWhatTheRulesForbid() throws Exception {
        // Starts with the config key freecarts.autopilot.require-permission set to true, so the
        // permission check applies.
        host = TestHost.start("freecarts.autopilot.require-permission", true);
        StandInPlayer steve = host.join("Steve", true);
        StandInPlayer alex = host.join("Alex", false);
        Minecart cart = host.spawnAndLook(steve);
        UUID id = cart.getUniqueId();

        host.run(steve, "freecart autopilot");
        // With no mode given, the reply is a usage text that lists the status subcommand.
        assertTrue(TestHost.last(steve).contains("/freecart autopilot status"));
        // Sent as the console, which has no view to aim at a cart; nothing about its reply is
        // asserted.
        host.server.dispatchCommand(host.server.getConsoleSender(), "freecart autopilot follow");

        // Not looking at a cart.
        steve.teleport(steve.getLocation().setDirection(new Vector(0, 1, 0)));
        // Straight up, so no cart is in view.
        host.run(steve, "freecart autopilot follow");
        assertEquals(host.text("autopilot-must-look-at-cart"), TestHost.last(steve));
        lookAt(steve, cart);

        // The configured permission when required.
        alex.teleport(steve.getLocation());
        // Teleporting to Steve's location copies his facing too, so Alex looks at the same cart.
        alex.grant("freecarts.autopilot", false);
        host.run(alex, "freecart autopilot follow");
        assertEquals(host.text("autopilot-no-permission"), TestHost.last(alex));
        // depot is refused for missing permission before its own not-implemented reply.
        host.run(alex, "freecart autopilot depot");
        assertEquals(host.text("autopilot-no-permission"), TestHost.last(alex));
        // Owner only.
        alex.grant("freecarts.autopilot", true);
        // With the permission, a cart owned by someone else is refused for both follow and off.
        host.run(alex, "freecart autopilot follow");
        assertEquals(host.text("autopilot-not-owner"), TestHost.last(alex));
        host.run(alex, "freecart autopilot off");
        assertEquals(host.text("autopilot-not-owner"), TestHost.last(alex));
        // Without freecarts.use even status fails, with the general no-permission text.
        alex.grant("freecarts.use", false);
        host.run(alex, "freecart autopilot status");
        assertEquals(host.text("no-permission"), TestHost.last(alex));

        // Needs fuel and health.
        host.plugin.getFuelHandler().setCartFuelLevel(id, 0);
        // Fuel is checked first; after refuelling to 50, zero health gives the broken-cart reply.
        host.run(steve, "freecart autopilot follow");
        assertEquals(host.text("autopilot-no-fuel"), TestHost.last(steve));
        host.plugin.getFuelHandler().setCartFuelLevel(id, 50);
        host.plugin.getHealthHandler().setCartHealth(id, 0);
        host.run(steve, "freecart autopilot follow");
        assertEquals(host.text("autopilot-cart-broken"), TestHost.last(steve));
        assertFalse(host.plugin.getAutopilotHandler().isActive(id));

        // For the owner with fuel, depot gets past the checks and reports that it is not
        // implemented.
        host.run(steve, "freecart autopilot depot");
        assertEquals(host.text("autopilot-depot-not-implemented"), TestHost.last(steve));
    }
}
