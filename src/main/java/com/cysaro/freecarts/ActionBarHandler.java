package com.cysaro.freecarts;

import com.cysaro.freecarts.util.GeyserUtil;
import com.cysaro.freecarts.util.VersionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages the action bar display for players riding freecarts.
 * Each piece of data is owned by a {@link CartStat} implementation.
 * Additional stats can be registered via {@link #registerStat(CartStat)}.
 */
public class ActionBarHandler implements Listener {

    /**
     * A single piece of action-bar information.
     * Implement this and register it with {@link ActionBarHandler#registerStat}
     * to add custom labels to the action bar.
     */
    public interface CartStat {

        /**
         * Unique identifier used for hide/unhide toggling.
         * e.g. {@code "fuel"}, {@code "health"}, {@code "nitro"}.
         */
        String key();

        /** Human-readable label for this stat. */
        String displayName();

        /**
         * Return the formatted, coloured string to embed in the action bar.
         * Return an empty string to omit this stat for the current render.
         *
         * @param cartUUID  the UUID of the freecart being ridden
         * @param isBedrock whether the player is a Bedrock edition player
         * @return the action-bar segment, or empty string if no data to show
         */
        String build(UUID cartUUID, boolean isBedrock);

        /**
         * Override this when the stat needs to know which specific player is
         * riding. The default implementation delegates to {@link #build(UUID, boolean)}.
         */
        default String build(Player player, UUID cartUUID, boolean isBedrock) {
            // Only this three-argument form is called by the render loop. The two-argument build
            // is reached solely through this default, so a stat that overrides this method never
            // has its two-argument form called by the handler.
            return build(cartUUID, isBedrock);
        }
    }

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private final FreeCarts plugin;

    /**
     * All registered stats in display order.
     */
    private final List<CartStat> stats = new ArrayList<>();

    /**
     * Cache of Bedrock player UUIDs so Geyser isn't queried on every render.
     * Populated on join/quit; cleared and rebuilt on reload.
     */
    private final Set<UUID> bedrockPlayerCache = new HashSet<>();

    private BukkitTask renderTask;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public ActionBarHandler(FreeCarts plugin) {
        // No stats are registered and no task is started here. The action bar stays empty until
        // registerStat adds stats and startRenderTask is called.
        this.plugin = plugin;

    }

    // -------------------------------------------------------------------------
    // Public API — stat registry
    // -------------------------------------------------------------------------

    /**
     * Register a custom {@link CartStat} to appear in the action bar.
     * Stats are rendered in the order they are registered.
     */
    public void registerStat(CartStat stat) {
        // Duplicates are not checked, so a stat registered twice renders twice. Stats that share a
        // key() also share one hide flag.
        stats.add(stat);
    }

    /**
     * Returns whether the given player is a Bedrock player (via the cache).
     */
    public boolean isBedrock(UUID uuid) {
        // Returns false for a Bedrock player during the first 20 ticks after joining, before the
        // delayed join check adds them, and after they quit.
        return bedrockPlayerCache.contains(uuid);
    }

    // -------------------------------------------------------------------------
    // Bedrock cache
    // -------------------------------------------------------------------------

    private void repopulateBedrockCache() {
        // The set is cleared first so that players who are now offline, or no longer detected as
        // Bedrock, drop out rather than linger.
        bedrockPlayerCache.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (GeyserUtil.isBedrockPlayer(p.getUniqueId())) {
                bedrockPlayerCache.add(p.getUniqueId());
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The Geyser lookup is delayed 20 ticks, about one second at 20 TPS. The isOnline check
        // stops a player who quit inside that delay from being re-added after onPlayerQuit already
        // removed them.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && GeyserUtil.isBedrockPlayer(player.getUniqueId())) {
                bedrockPlayerCache.add(player.getUniqueId());
            }
        }, 20L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // This keeps the cache limited to online players.
        bedrockPlayerCache.remove(event.getPlayer().getUniqueId());
    }

    // -------------------------------------------------------------------------
    // Per-player hide/toggle
    // -------------------------------------------------------------------------

    /**
     * Returns true if the given stat is hidden for the given player.
     * Uses the stat key so it works generically for any registered stat.
     */
    public boolean isStatHidden(Player player, CartStat stat) {
        // Each stat has its own key, "hide_stat_" plus stat.key(). Only the presence of the key is
        // tested; the stored value is never read.
        NamespacedKey key = new NamespacedKey(plugin, "hide_stat_" + stat.key());
        return player.getPersistentDataContainer().has(key, VersionUtil.BOOLEAN);
    }

    /**
     * Toggle visibility of a stat for a specific player.
     */
    public void toggleStat(Player player, CartStat stat) {
        // A null stat is ignored here. isStatHidden has no such guard.
        if (stat == null) return;
        NamespacedKey key = new NamespacedKey(plugin, "hide_stat_" + stat.key());
        // Presence is the flag, so unhiding removes the key rather than storing false.
        if (player.getPersistentDataContainer().has(key, VersionUtil.BOOLEAN)) {
            player.getPersistentDataContainer().remove(key);
        } else {
            player.getPersistentDataContainer().set(key, VersionUtil.BOOLEAN, true);
        }
    }

    // -------------------------------------------------------------------------
    // Render loop
    // -------------------------------------------------------------------------

    public void startRenderTask() {
        // The task runs every 20 ticks with no initial delay. cleanup cancels the task held in
        // renderTask.
        renderTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Each run scans every loaded entity in every world, once a second.
                List<Entity> allMinecarts = Bukkit.getWorlds().stream()
                    .flatMap(w -> w.getEntities().stream())
                    .filter(e -> e instanceof Minecart)
                    .toList();

                for (Entity entity : allMinecarts) {
                    Minecart cart = (Minecart) entity;
                    NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
                    // Only minecarts tagged with the "freecart" key in their data container get an
                    // action bar.
                    if (!cart.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN)) continue;

                    // Each rider gets a separate message because hidden stats and nitro state are
                    // per player.
                    for (Player rider : getRiders(cart)) {
                        sendActionBar(rider, cart.getUniqueId());
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Builds the action bar message by iterating all registered stats and
     * joining their non-empty outputs with a " &7| " separator.
     */
    private void sendActionBar(Player player, UUID cartUUID) {
        // The Bedrock flag comes from the cache, so Geyser is not queried on each one-second
        // render.
        boolean isBedrock = bedrockPlayerCache.contains(player.getUniqueId());

        // The separator carries its own colour code, which translateColors converts along with the
        // segments. For example, "&a⛽ &e80%" and "&a❤ 90%" join as "&a⛽ &e80% &7| &a❤ 90%".
        StringJoiner joiner = new StringJoiner(" &7| ");
        for (CartStat stat : stats) {
            // Skip stats this player has hidden
            if (isStatHidden(player, stat)) continue;
            String segment = stat.build(player, cartUUID, isBedrock);
            // Empty segments are skipped so that no doubled separators appear. A stat must not
            // return null, because isEmpty on null throws.
            if (!segment.isEmpty()) {
                joiner.add(segment);
            }
        }

        String message = joiner.toString();
        // When every stat is hidden or empty, nothing is sent rather than a blank bar.
        if (message.isEmpty()) return;

        try {
            // A send failure is swallowed so that it does not end the run for the remaining riders
            // and carts.
            player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                new TextComponent(plugin.translateColors(message))
            );
        } catch (Exception ignored) {
        }
    }

    private List<Player> getRiders(Minecart cart) {
        List<Player> riders = new ArrayList<>();
        for (Entity passenger : cart.getPassengers()) {
            // A player seated on an armor stand that rides the cart counts as a rider. Only one
            // level of nesting is checked.
            if (passenger instanceof ArmorStand as) {
                for (Entity subPassenger : as.getPassengers()) {
                    // Creative-mode players never receive the action bar, whether they are seated
                    // directly or through the armor stand.
                    if (subPassenger instanceof Player p &&
                            p.getGameMode() != GameMode.CREATIVE) {
                        riders.add(p);
                    }
                }
            } else if (passenger instanceof Player p &&
                    p.getGameMode() != GameMode.CREATIVE) {
                riders.add(p);
            }
        }
        return riders;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    public void reload() {
        repopulateBedrockCache();
    }

    public void cleanup() {
        if (renderTask != null) renderTask.cancel();
        bedrockPlayerCache.clear();
    }

    /**
     * Returns an unmodifiable view of all registered stats.
     * @return list of registered stats
     */
    public List<CartStat> getStats() {
        // The view is backed by the live list, so stats registered later show up in it.
        return Collections.unmodifiableList(stats);
    }

    // -------------------------------------------------------------------------
    // Built-in stat: Fuel
    // -------------------------------------------------------------------------

    public static class FuelStat implements CartStat {
        private final FuelHandler fuelHandler;

        public FuelStat(FuelHandler fuelHandler) {
            this.fuelHandler = fuelHandler;
        }

        @Override public String key()         { return "fuel"; }
        @Override public String displayName() { return "Fuel"; }

        @Override
        public String build(UUID cartUUID, boolean isBedrock) {
            if (!fuelHandler.isFuelEnabled()) return "";
            int fuel = fuelHandler.getCartFuelLevel(cartUUID);
            // Bedrock players get a different glyph from Java players. The icon appears only in
            // the normal fuel case.
            String icon = isBedrock ? "&a\u2668" : "&a\u26fd";
            // Zero or below is checked before the low threshold, so an empty cart shows "OUT OF
            // FUEL!" and not a low-fuel reading. With a threshold of 20, fuel 15 gives "&cLow
            // Fuel: &e15%" and fuel 50 gives the icon followed by " &e50%".
            if (fuel <= 0)
                return "&4OUT OF FUEL!";
            if (fuel <= fuelHandler.getLowFuelThreshold())
                return "&cLow Fuel: &e" + fuel + "%";
            return icon + " &e" + fuel + "%";
        }
    }

    // -------------------------------------------------------------------------
    // Built-in stat: Health
    // -------------------------------------------------------------------------

    public static class HealthStat implements CartStat {
        private final CartHealthHandler healthHandler;

        public HealthStat(CartHealthHandler healthHandler) {
            this.healthHandler = healthHandler;
        }

        @Override public String key()         { return "health"; }
        @Override public String displayName() { return "Health"; }

        @Override
        public String build(UUID cartUUID, boolean isBedrock) {
            // A null handler omits the segment instead of failing.
            if (healthHandler == null) return "";
            int health = healthHandler.getCartHealth(cartUUID);
            // The colour bands are: 0 or below in dark red, always shown as 0%; 1 to 20 in red; 21
            // to 50 in yellow; above 50 in green. For example, 35 gives "&e❤ 35%".
            if (health <= 0)  return "&4\u2764 0%";
            if (health <= 20) return "&c\u2764 " + health + "%";
            if (health <= 50) return "&e\u2764 " + health + "%";
            return "&a\u2764 " + health + "%";
        }
    }

    // -------------------------------------------------------------------------
    // Built-in stat: Nitro
    // Uses CartUpgradeHandler.getNitroStatus() to query per-player nitro state.
    // -------------------------------------------------------------------------

    public static class NitroStat implements CartStat {
        private final CartUpgradeHandler upgradeHandler;
        private final FreeCarts plugin;

        public NitroStat(CartUpgradeHandler upgradeHandler, FreeCarts plugin) {
            this.upgradeHandler = upgradeHandler;
            this.plugin = plugin;
        }

        @Override public String key()         { return "nitro"; }
        @Override public String displayName() { return "Nitro"; }

        @Override
        public String build(UUID cartUUID, boolean isBedrock) {
            // Not used while the three-argument override below exists, since the render loop calls
            // that form.
            return ""; // player-aware path is used instead
        }

        @Override
        public String build(Player player, UUID cartUUID, boolean isBedrock) {
            CartUpgradeHandler.NitroStatus status =
                upgradeHandler.getNitroStatus(player, cartUUID);

            String icon = "\u26a1";
            // This switch expression has no default. A new constant in the state enum must be
            // added here or it will not compile.
            return switch (status.state) {
                case NOT_INSTALLED -> "";
                // remainingSeconds is shown only for ACTIVE and COOLING_DOWN.
                case ACTIVE        -> "&b" + icon + " &f" + status.remainingSeconds + "s";
                case READY         -> "&a" + icon + " &a\u2714";
                case COOLING_DOWN  -> "&c" + icon + " &c" + status.remainingSeconds + "s";
            };
        }
    }
}
