package com.cysaro.freecarts.util;

import com.cysaro.freecarts.FreeCarts;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * UpdateChecker — Checks Modrinth for new FreeCarts versions.
 *
 * Endpoint used:
 *   https://api.modrinth.com/v2/project/freecarts/version?featured=true
 *
 * Behaviour:
 *   - Runs async (non-blocking)
 *   - Logs current vs latest to console
 *   - Notifies admins (freecarts.admin) on join if an update is available
 *   - Fails silently (logs a warning) if the API is unreachable
 *
 * Uses the Modrinth v2 API with a read-only GET request and a User-Agent header.
 */
public class UpdateChecker implements Listener {

    private static final String MODRINTH_API_URL =
            "https://api.modrinth.com/v2/project/freecarts/version?featured=true";
    private static final String MODRINTH_PAGE_URL =
            "https://modrinth.com/plugin/freecarts";

    private final FreeCarts plugin;
    private final String currentVersion;

    private volatile String latestVersion = null;
    private volatile boolean updateAvailable = false;
    /**
     * Set in finally, so it becomes true after a failure as well.
     */
    private volatile boolean checkComplete = false;
    private volatile boolean checkFailed = false;

    public UpdateChecker(FreeCarts plugin) {
        this.plugin = plugin;
        // Normalise: strip leading 'v' or 'V' so "v1.2.0" and "1.2.0" compare equally
        this.currentVersion = plugin.getDescription().getVersion()
                .replaceFirst("^[vV]", "");
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Runs the version check asynchronously.
     */
    public void checkAsync() {
        // The HTTP request runs off the main thread. Results are handed over through the fields
        // above, and logging is scheduled back onto the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String latest = fetchLatestVersion();
                if (latest != null) {
                    // The same leading-v stripping as currentVersion, so both sides compare alike.
                    latestVersion = latest.replaceFirst("^[vV]", "");
                    updateAvailable = isNewerVersion(latestVersion, currentVersion);
                }
            } catch (Exception e) {
                checkFailed = true;
                plugin.getLogger().log(Level.WARNING,
                        "[UpdateChecker] Failed to check for updates: " + e.getMessage());
            } finally {
                checkComplete = true;
                // Log on the main thread
                Bukkit.getScheduler().runTask(plugin, this::logToConsole);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Network
    // -------------------------------------------------------------------------

    /**
     * Calls the Modrinth API and returns the version_number of the first
     * featured version, or null on failure.
     */
    private String fetchLatestVersion() throws Exception {
        URL url = new URL(plugin.getConfig().getString("update-checker.url", MODRINTH_API_URL));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent",
                "FreeCarts/" + currentVersion + " (modrinth.com/plugin/freecarts)");
        // Each timeout is 5000 ms. A slow endpoint only delays this async task.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        int responseCode = conn.getResponseCode();
        // A non-200 reply counts as a failed check.
        if (responseCode != 200) {
            checkFailed = true;
            plugin.getLogger().warning(
                    "[UpdateChecker] Modrinth API returned HTTP " + responseCode);
            return null;
        }

        // Read the response body
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
            // Lines are joined without separators, which does not change the JSON.
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }

        // The endpoint returns a JSON array; take the first entry
        JsonArray versions = JsonParser.parseString(sb.toString()).getAsJsonArray();
        if (versions.isEmpty()) return null;

        JsonObject featured = versions.get(0).getAsJsonObject();
        // A missing version_number throws here, and the catch in checkAsync then marks the check
        // as failed.
        return featured.get("version_number").getAsString();
    }

    // -------------------------------------------------------------------------
    // Version comparison
    // -------------------------------------------------------------------------

    /**
     * Returns true if {@code modrinth} is a newer semantic version than
     * {@code running}. Handles X.Y.Z formats; pre-release suffixes are
     * ignored (e.g. "1.2.0-beta" is treated as "1.2.0").
     */
    private boolean isNewerVersion(String modrinth, String running) {
        // Segments compare numerically, with missing ones counted as 0. For example, 1.10 vs 1.9.3
        // is newer because 10 > 9. 1.2 vs 1.2.0 is equal, so not newer, and 1.2.0-beta vs 1.2.0 is
        // also equal.
        String[] mParts = modrinth.split("\\.");
        String[] rParts = running.split("\\.");

        int len = Math.max(mParts.length, rParts.length);
        for (int i = 0; i < len; i++) {
            int m = i < mParts.length ? parseSegment(mParts[i]) : 0;
            int r = i < rParts.length ? parseSegment(rParts[i]) : 0;
            if (m > r) return true;
            if (m < r) return false;
        }
        return false;
    }

    /** Strips any non-numeric suffix from a segment and parses the int. */
    private int parseSegment(String segment) {
        // Only leading digits count: "3-beta" gives 3 and "rc1" gives 0. A digit run too large for
        // an int also gives 0.
        StringBuilder digits = new StringBuilder();
        for (char c : segment.toCharArray()) {
            if (Character.isDigit(c)) digits.append(c);
            else break;
        }
        if (digits.isEmpty()) return 0;
        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // -------------------------------------------------------------------------
    // Console logging
    // -------------------------------------------------------------------------

    private void logToConsole() {
        // Failure is reported first, and the update fields keep their defaults in that case.
        if (checkFailed) {
            plugin.getLogger().warning(
                    "[UpdateChecker] Could not reach Modrinth to check for updates.");
            return;
        }

        if (updateAvailable) {
            plugin.getLogger().info("=================================================");
            plugin.getLogger().info(" FreeCarts Update Available!");
            plugin.getLogger().info(" Current version : " + currentVersion);
            plugin.getLogger().info(" Latest version  : " + latestVersion);
            plugin.getLogger().info(" Download        : " + MODRINTH_PAGE_URL);
            plugin.getLogger().info("=================================================");
        } else {
            plugin.getLogger().info("[UpdateChecker] FreeCarts is up to date! ("
                    + currentVersion + ")");
        }
    }

    // -------------------------------------------------------------------------
    // Admin join notification
    // -------------------------------------------------------------------------

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (!player.hasPermission("freecarts.admin")) return;

        // If the async check hasn't finished yet, re-run the notify 3 s later
        if (!checkComplete) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> notifyAdmin(player), 60L);
            return;
        }

        notifyAdmin(player);
    }

    private void notifyAdmin(Player player) {
        // The player may have left during the delay, so online status is checked again.
        if (!updateAvailable || !player.isOnline()) return;

        player.sendMessage(
                ChatColor.YELLOW + "" + ChatColor.BOLD + "[FreeCarts] " + ChatColor.RESET
                + ChatColor.YELLOW + "A new update is available!");
        player.sendMessage(
                ChatColor.GRAY + "  Current: " + ChatColor.RED  + currentVersion
                + ChatColor.GRAY + "  →  Latest: " + ChatColor.GREEN + latestVersion);

        TextComponent link =
                new TextComponent(
                        ChatColor.AQUA + "" + ChatColor.UNDERLINE + "  Click here to download");
        link.setClickEvent(
                new ClickEvent(
                        ClickEvent.Action.OPEN_URL,
                        MODRINTH_PAGE_URL));
        link.setHoverEvent(
                new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        new Text(
                                ChatColor.GRAY + "Open " + MODRINTH_PAGE_URL)));

        // The clickable link goes through player.spigot() because it is a BungeeCord chat
        // component, not plain text.
        player.spigot().sendMessage(link);
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    public boolean isUpdateAvailable() { return updateAvailable; }
    public String getLatestVersion()   { return latestVersion; }
    public String getCurrentVersion()  { return currentVersion; }
}
