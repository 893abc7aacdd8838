package com.cysaro.freecarts.util;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Utility class for version-gated fuel station features.
 *
 * Fuel station visual model (Display Item) requires Minecraft 1.19.4+
 *    Below that, stations still function but will not show a 3D model.
 */
public class FuelStationVersionGate {

    // ─────────────────────────────────────────────────────────────
    // VERSION REQUIREMENTS
    // ─────────────────────────────────────────────────────────────

    /** Minimum version required for the Display Item model visuals. */
    private static final int MIN_MAJOR = 1;
    /**
     * getMinimumVersion builds its text from these three constants, giving "1.19.4".
     */
    private static final int MIN_MINOR = 19;
    private static final int MIN_PATCH = 4;

    // ─────────────────────────────────────────────────────────────
    // VERSION CHECKS
    // ─────────────────────────────────────────────────────────────

    /**
     * Always returns true — fuel stations are always supported.
     */
    public static boolean isFuelStationSupported() {
        return true;
    }

    /**
     * Returns true if the server is 1.19.4+, enabling the Display Item model.
     * Below this, stations still register and function but show no 3D model.
     */
    public static boolean isDisplayModelSupported() {
        return VersionUtil.isVersion(MIN_MAJOR, MIN_MINOR, MIN_PATCH);
    }

    /**
     * Returns the minimum version required as a human-readable string.
     */
    public static String getMinimumVersion() {
        return MIN_MAJOR + "." + MIN_MINOR + "." + MIN_PATCH;
    }

    // ─────────────────────────────────────────────────────────────
    // STATUS MESSAGES
    // ─────────────────────────────────────────────────────────────

    private static String translateColors(String message) {
        // Turns & colour codes into the section-sign codes the client renders.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Sends an informational note — stations work, just no 3D model below 1.19.4.
     */
    public static void sendVersionWarning(Player player) {
        player.sendMessage(translateColors("&eNote: &7Fuel station 3D models require &e1.19.4+"));
        player.sendMessage(translateColors("&7Stations will appear as &e &7fake blocks instead."));
    }

    /**
     * Logs fuel station support status at plugin startup.
     */
    public static void logFuelStationSupport(Plugin plugin) {
        // Logging only: stations stay active on either branch.
        if (isDisplayModelSupported()) {
            plugin.getLogger().info("Display models supported — full fuel station visuals enabled.");
        } else {
            plugin.getLogger().info("Server is pre-1.19.4 — fuel stations active with block visuals (no 3D model).");
        }
    }

    /**
     * Always allowed, since fuel stations are always supported.
     */
    public static boolean checkCommandAllowed(Player player) {
        // isFuelStationSupported is constant true, so this always returns true and the warning is
        // not sent.
        if (isFuelStationSupported()) return true;
        sendVersionWarning(player);
        return false;
    }
}
