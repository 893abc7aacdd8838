/*
 * Moves unattended minecarts toward their owners every server tick while autopilot is on for them.
 * The in-memory activeModes map, keyed by cart UUID, decides which carts are driven. enable and
 * disable also write or clear a mode string in the cart's persistent data, which
 * restoreFromLoadedCarts reads back at construction. Event handlers drop entries when the owner
 * mounts the cart, the owner quits or the cart is destroyed. Each tick skips carts that carry a
 * player, checks fuel and health, then teleports, brakes or steers the cart according to its
 * distance from the owner.
 */
package com.cysaro.freecarts.autopilot;

import com.cysaro.freecarts.CartHandler;
import com.cysaro.freecarts.FreeCarts;
import com.cysaro.freecarts.FuelHandler;
import com.cysaro.freecarts.OwnershipHandler;
import com.cysaro.freecarts.util.VersionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class AutopilotHandler implements Listener {

    /**
     * Key name, under the plugin's namespace, that stores the mode's enum name on the cart.
     */
    private static final String PDC_KEY_MODE = "autopilot_mode";

    private final FreeCarts plugin;

    /**
     * Only carts with an entry here are driven; the persistent copy is read back only once, at
     * construction.
     */
    private final Map<UUID, AutopilotMode> activeModes = new ConcurrentHashMap<>();

    /** Throttles the out-of-fuel chat warning per cart. */
    private static final long FUEL_WARN_INTERVAL_MS = 5000L;
    /**
     * Cleared on enable and disable, so a freshly enabled cart that is out of fuel warns at once.
     */
    private final Map<UUID, Long> lastFuelWarnMs = new ConcurrentHashMap<>();

    /**
     * Kept so cleanup can cancel the repeating task.
     */
    private BukkitTask tickTask;

    /**
     * Cached by loadConfig; the fuel, health and physics keys are instead read live on every tick.
     */
    private double followSpeed;
    private double idleDistance;
    private double teleportDistance;
    private boolean requirePermission;
    private String permissionNode;

    /**
     * Config is loaded before restoring and starting, so restored carts and the first tick both
     * see current settings.
     */
    public AutopilotHandler(FreeCarts plugin) {
        this.plugin = plugin;
        loadConfig();
        restoreFromLoadedCarts();
        startTickTask();
    }

    /**
     * Replaces any existing mode. If the cart is not in a loaded world, findCart returns null, so
     * only the map entry is set and nothing is persisted or shown.
     */
    public void enable(UUID cartId, AutopilotMode mode) {
        activeModes.put(cartId, mode);
        lastFuelWarnMs.remove(cartId);
        persistMode(cartId, mode);
        playEngageEffect(cartId);
    }

    /**
     * Persisted data is cleared even for inactive carts, but the effect plays only if an entry
     * existed, so repeated calls stay silent.
     */
    public void disable(UUID cartId) {
        boolean wasActive = activeModes.remove(cartId) != null;
        lastFuelWarnMs.remove(cartId);
        clearPersistedMode(cartId);
        if (wasActive) {
            playDisengageEffect(cartId);
        }
    }

    public boolean isActive(UUID cartId) {
        return activeModes.containsKey(cartId);
    }

    public AutopilotMode getMode(UUID cartId) {
        return activeModes.get(cartId);
    }

    public boolean hasAutopilotPermission(Player player) {
        // Defaults to false, in which case every player passes.
        if (!requirePermission) return true;
        return player.hasPermission(permissionNode);
    }

    /**
     * Refreshes only the five cached fields.
     */
    public void reloadConfig() {
        loadConfig();
    }

    /**
     * Persisted modes stay on the carts, so a later construction can restore them.
     */
    public void cleanup() {
        if (tickTask != null) tickTask.cancel();
        activeModes.clear();
        lastFuelWarnMs.clear();
    }

    @EventHandler
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (!(event.getVehicle() instanceof Minecart cart)) return;
        if (!(event.getEntered() instanceof Player player)) return;

        UUID cartId = cart.getUniqueId();
        // Carts not under autopilot are ignored.
        if (!isActive(cartId)) return;

        OwnershipHandler ownership = plugin.getOwnershipHandler();
        if (ownership == null) {
            return;
        }
        // Only the owner mounting cancels autopilot; another rider only pauses it, because tick
        // skips carts with a player aboard.
        if (ownership.isOwner(cartId, player.getUniqueId())) {
            disable(cartId);
            player.sendMessage(plugin.getMessage("autopilot-cancelled-mounted"));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        OwnershipHandler ownership = plugin.getOwnershipHandler();
        if (ownership == null) {
            return;
        }
        // Keys are copied first because matching entries are removed inside the loop. The
        // persisted mode is cleared too, so these carts are not restored later.
        new HashSet<>(activeModes.keySet()).forEach(cartId -> {
            if (ownership.isOwner(cartId, playerId)) {
                activeModes.remove(cartId);
                lastFuelWarnMs.remove(cartId);
                clearPersistedMode(cartId);
            }
        });
    }

    @EventHandler
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        if (!(event.getVehicle() instanceof Minecart cart)) return;
        UUID cartId = cart.getUniqueId();
        // The fuel throttle entry is dropped only when the cart was active.
        if (activeModes.remove(cartId) != null) {
            lastFuelWarnMs.remove(cartId);
        }
    }

    private void startTickTask() {
        // Zero delay and a one-tick period, so tick runs on every server tick on the main thread.
        tickTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 0L, 1L);
    }

    private void tick() {
        if (activeModes.isEmpty()) return;

        CartHandler cartHandler = plugin.getCartHandler();
        OwnershipHandler ownership = plugin.getOwnershipHandler();
        if (cartHandler == null || ownership == null) return;

        // Works on a snapshot, because entries can be removed mid-loop here and in the per-mode
        // handlers.
        new HashSet<>(activeModes.entrySet()).forEach(entry -> {
            UUID cartId = entry.getKey();
            AutopilotMode mode = entry.getValue();
            Minecart cart = findCart(cartId);
            // A cart that cannot be found leaves the map, but its persisted mode is kept.
            if (cart == null || !cart.isValid()) {
                activeModes.remove(cartId);
                lastFuelWarnMs.remove(cartId);
                return;
            }

            // Only a player counts as a rider; armor-stand passengers do not pause driving.
            boolean hasPlayerPassenger = cart.getPassengers().stream()
                    .anyMatch(p -> p instanceof Player);
            if (hasPlayerPassenger) {
                return;
            }

            switch (mode) {
                case FOLLOW_OWNER -> tickFollowOwner(cart, cartId, ownership, cartHandler);
                case GO_TO_DEPOT -> tickGoToDepot(cart, cartId, ownership);
            }
        });
    }

    private void tickFollowOwner(Minecart cart, UUID cartId, OwnershipHandler ownership, CartHandler cartHandler) {
        UUID ownerId = ownership.getOwner(cartId);
        // With no owner recorded, the entry stays and is retried next tick.
        if (ownerId == null) return;

        Player owner = Bukkit.getPlayer(ownerId);
        // An offline owner ends following, and the persisted mode is cleared so the cart is not
        // restored.
        if (owner == null || !owner.isOnline()) {
            activeModes.remove(cartId);
            lastFuelWarnMs.remove(cartId);
            clearPersistedMode(cartId);
            return;
        }

        FuelHandler fuelHandler = plugin.getFuelHandler();
        boolean fuelSystemEnabled = fuelHandler != null
                && plugin.getConfig().getBoolean("freecarts.fuel.enabled", true);
        // An empty tank stops movement for this tick; the warning is rate-limited.
        if (fuelSystemEnabled && !fuelHandler.cartHasFuel(cartId)) {
            sendFuelEmptyWarning(cartId, owner);
            return;
        }

        // A cart at zero health or below stays put, but autopilot stays on.
        if (plugin.getHealthHandler() != null && plugin.getHealthHandler().getCartHealth(cartId) <= 0) {
            return;
        }

        Location cartLoc = cart.getLocation();
        Location ownerLoc = owner.getLocation();

        // Location.distance throws for two different worlds, so a world change goes straight to
        // teleporting.
        if (!cartLoc.getWorld().equals(ownerLoc.getWorld())) {
            teleportToOwner(cart, owner);
            return;
        }

        double dist = cartLoc.distance(ownerLoc);

        // With the default of 48, an owner 50 blocks away pulls the cart to them instead of
        // driving it.
        if (dist > teleportDistance) {
            teleportToOwner(cart, owner);
            return;
        }

        // Horizontal speed is cut by a quarter each tick, for example 0.4, then 0.3, then 0.225.
        // Vertical speed is left alone so the cart still falls.
        if (dist <= idleDistance) {
            Vector vel = cart.getVelocity();
            vel.setX(vel.getX() * 0.75);
            vel.setZ(vel.getZ() * 0.75);
            cart.setVelocity(vel);
            return;
        }

        steerToward(cart, cartId, cartLoc, ownerLoc, cartHandler);
        // Fuel is used only on ticks that reach steering, not while idling or teleporting.
        if (fuelSystemEnabled) {
            fuelHandler.consumeFuelAutopilot(cartId);
        }
    }

    private void sendFuelEmptyWarning(UUID cartId, Player owner) {
        // Example: a warning at 0 ms blocks the next until 5000 ms, so a check at 3000 ms sends
        // nothing.
        long now = System.currentTimeMillis();
        Long lastWarn = lastFuelWarnMs.get(cartId);
        if (lastWarn == null || (now - lastWarn) >= FUEL_WARN_INTERVAL_MS) {
            owner.sendMessage(plugin.getMessage("autopilot-out-of-fuel"));
            lastFuelWarnMs.put(cartId, now);
        }
    }

    private void steerToward(Minecart cart, UUID cartId, Location from, Location to, CartHandler cartHandler) {
        Vector direction = to.toVector().subtract(from.toVector());
        // Steering is horizontal only; the cart keeps its own vertical motion.
        direction.setY(0);
        // Skips direction vectors shorter than about 0.03 blocks, so a zero vector is never
        // normalized.
        if (direction.lengthSquared() < 0.001) return;
        direction.normalize();

        // Example: 0.35 times an upgrade multiplier of 1.5 gives 0.525. With health 15 against the
        // default threshold of 20, it becomes 0.2625.
        double speed = followSpeed;

        if (plugin.getUpgradeHandler() != null) {
            speed *= plugin.getUpgradeHandler().getSpeedMultiplier(cartId);
        }

        if (plugin.getHealthHandler() != null) {
            int health = plugin.getHealthHandler().getCartHealth(cartId);
            int threshold = plugin.getConfig().getInt("freecarts.health.speed-reduction-threshold", 20);
            double multiplier = plugin.getConfig().getDouble("freecarts.health.speed-reduction-multiplier", 0.5);
            if (health <= threshold) {
                speed *= multiplier;
            }
        }

        Vector velocity = direction.multiply(speed);
        // Keeps the current vertical speed so gravity still applies.
        velocity.setY(cart.getVelocity().getY());

        // CartHandler decides whether a step is ahead; if so, vertical speed becomes the
        // configured step height.
        if (cartHandler.shouldStepUp(cart, velocity)) {
            double stepHeight = plugin.getConfig().getDouble("freecarts.physics.step-height", 0.35);
            velocity.setY(stepHeight);
        }

        // Raises the cart's speed cap above both the horizontal speed and the step push, with a
        // 0.5 margin, so the set velocity is not clipped. Example: max(0.2625, 0.35) + 0.5 = 0.85.
        double requiredBukkitMax = Math.max(speed, plugin.getConfig().getDouble("freecarts.physics.step-height", 0.35)) + 0.5;
        cart.setMaxSpeed(requiredBukkitMax);
        cart.setVelocity(velocity);
    }

    private void tickGoToDepot(Minecart cart, UUID cartId, OwnershipHandler ownership) {
        UUID ownerId = ownership.getOwner(cartId);
        if (ownerId != null) {
            Player owner = Bukkit.getPlayer(ownerId);
            if (owner != null) {
                owner.sendMessage(plugin.getMessage("autopilot-depot-not-implemented"));
            }
        }
        disable(cartId);
    }

    private void teleportToOwner(Minecart cart, Player owner) {
        Location target = findSafeLocationBeside(owner);
        if (target == null) return;

        // Bukkit will not teleport an entity that has passengers, so armor-stand passengers are
        // detached first; a player passenger never reaches here.
        List<Entity> modelPassengers = new ArrayList<>();
        for (Entity p : cart.getPassengers()) {
            if (p instanceof ArmorStand) {
                modelPassengers.add(p);
                cart.removePassenger(p);
            }
        }

        cart.teleport(target);
        // Stops the cart from carrying its old motion to the new spot.
        cart.setVelocity(new Vector(0, 0, 0));

        if (!modelPassengers.isEmpty()) {
            // One tick later, each stand that still exists is moved to the target and remounted.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                for (Entity stand : modelPassengers) {
                    if (stand.isValid()) {
                        stand.teleport(target);
                        cart.addPassenger(stand);
                    }
                }
            }, 1L);
        }
    }

    private Location findSafeLocationBeside(Player owner) {
        Location base = owner.getLocation().clone();
        // Checks two blocks along +X, -X, +Z and -Z, in that order.
        int[][] offsets = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int[] offset : offsets) {
            Location candidate = base.clone().add(offset[0], 0, offset[1]);
            int y = candidate.getWorld().getHighestBlockYAt(candidate);
            // One above the highest block, so the candidate sits on the surface.
            candidate.setY(y + 1);
            if (isSafe(candidate)) return candidate;
        }
        // If no candidate is clear, the first offset is used without checking.
        Location fallback = base.clone().add(2, 0, 0);
        fallback.setY(fallback.getWorld().getHighestBlockYAt(fallback) + 1);
        return fallback;
    }

    private boolean isSafe(Location loc) {
        // Needs two stacked passable blocks, the candidate and the one above it.
        return loc.getBlock().isPassable() &&
                loc.clone().add(0, 1, 0).getBlock().isPassable();
    }

    private void persistMode(UUID cartId, AutopilotMode mode) {
        // Does nothing when the cart is not in a loaded world.
        Minecart cart = findCart(cartId);
        if (cart == null) return;
        NamespacedKey key = new NamespacedKey(plugin, PDC_KEY_MODE);
        cart.getPersistentDataContainer().set(key, PersistentDataType.STRING, mode.name());
    }

    private void clearPersistedMode(UUID cartId) {
        Minecart cart = findCart(cartId);
        if (cart == null) return;
        NamespacedKey key = new NamespacedKey(plugin, PDC_KEY_MODE);
        cart.getPersistentDataContainer().remove(key);
    }

    /**
     * Runs once at construction over entities already loaded. Only carts with both the freecart
     * flag and a stored mode are considered.
     */
    private void restoreFromLoadedCarts() {
        NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
        NamespacedKey autopilotKey = new NamespacedKey(plugin, PDC_KEY_MODE);
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Minecart cart)) continue;
                if (!cart.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN)) continue;
                if (!cart.getPersistentDataContainer().has(autopilotKey, PersistentDataType.STRING)) continue;
                String raw = cart.getPersistentDataContainer().get(autopilotKey, PersistentDataType.STRING);
                if (raw == null) {
                    continue;
                }
                try {
                    AutopilotMode mode = AutopilotMode.valueOf(raw);
                    // FOLLOW_OWNER is re-armed only when the owner is online. Any other mode, an
                    // offline owner or a missing ownership handler has its stored key removed.
                    if (mode == AutopilotMode.FOLLOW_OWNER) {
                        OwnershipHandler ownership = plugin.getOwnershipHandler();
                        if (ownership != null) {
                            UUID ownerId = ownership.getOwner(cart.getUniqueId());
                            if (ownerId != null && Bukkit.getPlayer(ownerId) != null) {
                                activeModes.put(cart.getUniqueId(), mode);
                                plugin.getLogger().info("[Autopilot] Restored FOLLOW_OWNER for cart " + cart.getUniqueId());
                                continue;
                            }
                        }
                    }
                    cart.getPersistentDataContainer().remove(autopilotKey);
                } catch (IllegalArgumentException ignored) {
                    cart.getPersistentDataContainer().remove(autopilotKey);
                }
            }
        }
    }

    private void playEngageEffect(UUID cartId) {
        Minecart cart = findCart(cartId);
        if (cart == null) return;
        Location loc = cart.getLocation().add(0, 0.5, 0);
        org.bukkit.World world = loc.getWorld();
        if (world == null) return;
        world.spawnParticle(VersionUtil.HAPPY_VILLAGER, loc, 8, 0.3, 0.3, 0.3, 0.0);
        try {
            // Sounds are looked up by name; if the server lacks that name, the sound is skipped.
            world.playSound(loc, Sound.valueOf("BLOCK_NOTE_BLOCK_PLING"), 1.0f, 1.5f);
        } catch (IllegalArgumentException ignored) {}
    }

    private void playDisengageEffect(UUID cartId) {
        Minecart cart = findCart(cartId);
        if (cart == null) return;
        Location loc = cart.getLocation().add(0, 0.5, 0);
        org.bukkit.World world = loc.getWorld();
        if (world == null) return;
        org.bukkit.Particle smokeParticle = null;
        // Tries each name in order and keeps the first the server recognises; if none match, no
        // particles spawn.
        for (String name : new String[]{"SMOKE", "SMOKE_NORMAL"}) {
            try {
                smokeParticle = org.bukkit.Particle.valueOf(name);
                break;
            } catch (IllegalArgumentException ignored) {}
        }
        if (smokeParticle != null) {
            world.spawnParticle(smokeParticle, loc, 6, 0.2, 0.2, 0.2, 0.0);
        }
        try {
            world.playSound(loc, Sound.valueOf("BLOCK_NOTE_BLOCK_BASS"), 1.0f, 0.8f);
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Scans every entity in every loaded world, and runs once per active cart each tick. It
     * returns null for an unloaded cart.
     */
    private Minecart findCart(UUID cartId) {
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart minecart && minecart.getUniqueId().equals(cartId)) {
                    return minecart;
                }
            }
        }
        return null;
    }

    /**
     * Defaults: speed 0.35, idle 3 blocks, teleport 48 blocks, no permission required.
     */
    private void loadConfig() {
        followSpeed = plugin.getConfig().getDouble("freecarts.autopilot.follow-speed", 0.35);
        idleDistance = plugin.getConfig().getDouble("freecarts.autopilot.idle-distance", 3.0);
        teleportDistance = plugin.getConfig().getDouble("freecarts.autopilot.teleport-distance", 48.0);
        requirePermission = plugin.getConfig().getBoolean("freecarts.autopilot.require-permission", false);
        permissionNode = plugin.getConfig().getString("freecarts.autopilot.permission", "freecarts.autopilot");
    }
}
