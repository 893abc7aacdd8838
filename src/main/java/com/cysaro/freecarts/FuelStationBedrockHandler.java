package com.cysaro.freecarts;

import com.cysaro.freecarts.util.FuelStationVersionGate;
import com.cysaro.freecarts.util.GeyserUtil;

import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Handles sending fake blocks for fuel stations to players who cannot see the display model,
 * such as Bedrock players (via Geyser) or players on versions without display model support.
 *
 * <p>Visual approximation logic per Y layer:
 * - bottom layer (Y == station base Y): baseBlock
 * - every other layer: topBlock
 *
 * <p>Players are sent fake blocks when:
 * - They join the server
 * - They change worlds
 * - They respawn
 * - A fuel station is created
 * - A player interacts with a fuel station
 *
 * <p>When a fuel station is destroyed, air is sent to the same players in its place.
 */
public class FuelStationBedrockHandler implements Listener {

    private final FreeCarts plugin;
    private final FuelHandler fuelHandler;

    // Block types to use for the approximated structure
    private Material baseBlock;
    private Material topBlock;

    /**
     * Creates a new FuelStationBedrockHandler.
     *
     * @param plugin The main plugin instance.
     * @param fuelHandler The FuelHandler for accessing station state.
     */
    public FuelStationBedrockHandler(FreeCarts plugin, FuelHandler fuelHandler) {
        this.plugin = plugin;
        this.fuelHandler = fuelHandler;
        // Loaded here so baseBlock and topBlock are set before any event can use them.
        loadConfig();
    }

    /** Loads fallback visual block types from the config, validating them against the Material enum. */
    private void loadConfig() {
        baseBlock = loadBlock("bedrock-base-block", "IRON_BLOCK");
        topBlock = loadBlock("bedrock-top-block", "DISPENSER");
    }

    /**
     * Safely loads a Material from the config, validating it exists and is placeable as a block.
     *
     * @param configKey The config key to read.
     * @param fallback The fallback material name if the config value is invalid or missing.
     * @return Material The validated material.
     */
    private Material loadBlock(String configKey, String fallback) {
        String value = plugin.getConfig().getString("freecarts.fuel." + configKey, fallback);
        try {
            Material mat = Material.valueOf(value.toUpperCase());
            if (!mat.isBlock()) {
                plugin.getLogger().warning(configKey + " '" + value + "' is not a placeable block, falling back to " + fallback);
                // Same rule as below: fallback must be an exact Material constant name, and this
                // throw is not caught.
                return Material.valueOf(fallback);
            }
            return mat;
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid " + configKey + " '" + value + "', falling back to " + fallback);
            // The fallback goes to valueOf without toUpperCase, so it must be an exact Material
            // constant name or this throws out of the method.
            return Material.valueOf(fallback);
        }
    }

    /** Reloads the visual block types from config without a full restart. */
    public void reloadConfig() {
        // Only later sends use the new types. Blocks already shown to players keep the old look
        // until they are resent, for example by refreshAll.
        loadConfig();
    }

    /**
     * Returns the correct BlockData for a given Y-layer of the station.
     *
     * @param loc the location being checked
     * @param baseY the station's base Y coordinate (the floor layer)
     * @return BlockData for this position
     */
    private BlockData visualDataFor(Location loc, int baseY) {
        // Only blocks exactly on the station's base Y get baseBlock; everything else gets
        // topBlock. For a station at Y 64 with hitboxes at 64, 65 and 66, the two at Y 64 show
        // baseBlock and the ones at 65 and 66 show topBlock.
        Material layerMat = (loc.getBlockY() == baseY) ? baseBlock : topBlock;
        return layerMat.createBlockData();
    }

    /**
     * Checks whether a player should receive fake blocks.
     * Bedrock players always receive them; other players only when the display model is not supported.
     *
     * @param player The player to check.
     * @return boolean True if the player is a Bedrock player or the display model is not supported.
     */
    private boolean shouldSendFakeBlocks(Player player) {
        if (GeyserUtil.isBedrockPlayer(player.getUniqueId())) {
            return true;
        }

        // The version gate is server-wide, so when display models are unsupported every Java
        // player gets fake blocks too.
        return !FuelStationVersionGate.isDisplayModelSupported();
    }

    /** Sends a single fake block to one player, picking the block type by layer. */
    private void sendFakeBlock(Player player, Location loc, int baseY) {
        // sendBlockChange only changes what this client sees. The server's real block stays as it
        // is, and any later server update to that position replaces the fake block.
        player.sendBlockChange(loc, visualDataFor(loc, baseY));
    }

    /**
     * Sends fake blocks for an entire station (base + hitboxes) to a single player.
     *
     * @param player The player to send fake blocks to.
     * @param stationLoc The base station location.
     */
    private void sendFakeStation(Player player, Location stationLoc) {
        // This may return null; the overload then sends only the base block.
        List<Location> hitboxLocs = fuelHandler.getHitboxLocations(stationLoc);
        sendFakeStation(player, stationLoc, hitboxLocs);
    }

    /**
     * Sends fake blocks for a full station given its hitbox locations.
     *
     * @param player The player to send fake blocks to.
     * @param stationLoc The base station location.
     * @param hitboxLocs The hitbox locations (may be null).
     */
    private void sendFakeStation(Player player, Location stationLoc, List<Location> hitboxLocs) {
        // Layers are measured from the station's base, not from the hitbox positions.
        int baseY = stationLoc.getBlockY();

        // Send block change for base station location
        sendFakeBlock(player, stationLoc, baseY);

        // Send block changes for all hitbox locations
        if (hitboxLocs != null) {
            for (Location loc : hitboxLocs) {
                sendFakeBlock(player, loc, baseY);
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // shouldSendFakeBlocks is checked again inside sendFakeStationsForWorld when the task
        // runs.
        if (!shouldSendFakeBlocks(player)) return;

        // Small delay so the player is fully loaded
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                sendFakeStationsForWorld(player, player.getWorld());
            }
        }, 20L);
    }

    @EventHandler
    public void onPlayerChangeWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (!shouldSendFakeBlocks(player)) return;

        // Send fake blocks for the new world after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                sendFakeStationsForWorld(player, player.getWorld());
            }
        }, 20L);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (!shouldSendFakeBlocks(player)) return;

        // Refresh fake blocks after respawn
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                sendFakeStationsForWorld(player, player.getWorld());
            }
        }, 20L);
    }

    /**
     * Handles interaction with a fuel station by a player receiving fake blocks.
     * Resends the station's fake blocks so the visual is kept after the interaction.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!shouldSendFakeBlocks(player)) {
            return;
        }

        if (event.getClickedBlock() == null) {
            return;
        }

        Location clicked = event.getClickedBlock().getLocation();

        // Check if the interacted block is part of a fuel station
        Location clickedStation = null;
        for (Location stationLoc : fuelHandler.getFuelStations()) {
            // Block coordinates alone can match across worlds, so stations in other worlds are
            // skipped first. Calling equals on the clicked world allows a station's null world.
            if (!clicked.getWorld().equals(stationLoc.getWorld())) {
                continue;
            }

            // Direct station location match
            if (stationLoc.getBlockX() == clicked.getBlockX()
                && stationLoc.getBlockY() == clicked.getBlockY()
                && stationLoc.getBlockZ() == clicked.getBlockZ()) {
                clickedStation = stationLoc;
                break;
            }

            // Check if clicked block is a hitbox for this station
            List<Location> hitboxLocs = fuelHandler.getHitboxLocations(stationLoc);
            if (hitboxLocs != null) {
                for (Location h : hitboxLocs) {
                    if (h.getBlockX() == clicked.getBlockX()
                        && h.getBlockY() == clicked.getBlockY()
                        && h.getBlockZ() == clicked.getBlockZ()) {
                        // This break only leaves the hitbox loop; the check below leaves the
                        // station loop. The first matching station wins.
                        clickedStation = stationLoc;
                        break;
                    }
                }
            }

            if (clickedStation != null) {
                break;
            }
        }

        if (clickedStation == null) {
            return;
        }

        // Resend fake blocks after a tick to override server-sent block changes
        final Location stationToResend = clickedStation;
        // One tick later, so this resend arrives after the server's own block update for the click
        // and overrides it.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                sendFakeStation(player, stationToResend);
            }
        }, 1L);
    }

    /**
     * Called when a fuel station is added. Sends fake blocks to all players in the world
     * who should receive them.
     *
     * @param stationLocation The base station location.
     * @param hitboxLocations The hitbox locations.
     */
    public void onStationAdded(Location stationLocation, List<Location> hitboxLocations) {
        World world = stationLocation.getWorld();
        if (world == null) return;

        // Send after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player player : world.getPlayers()) {
                if (!shouldSendFakeBlocks(player)) continue;
                sendFakeStation(player, stationLocation, hitboxLocations);
            }
        }, 2L);

        // Send a second wave after a longer delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player player : world.getPlayers()) {
                if (!shouldSendFakeBlocks(player)) continue;
                sendFakeStation(player, stationLocation, hitboxLocations);
            }
        }, 20L);
    }

    /**
     * Called when a fuel station is removed. Clears fake blocks for all players in the world
     * who receive fake blocks.
     *
     * @param stationLocation The base station location.
     * @param hitboxLocations The hitbox locations.
     */
    public void onStationRemoved(Location stationLocation, List<Location> hitboxLocations) {
        World world = stationLocation.getWorld();
        if (world == null) return;

        // Send air in place of the station's fake blocks
        BlockData airData = Material.AIR.createBlockData();
        // Air is sent at once, with no delay. Each client sees air at these positions until the
        // server next updates them.
        for (Player player : world.getPlayers()) {
            if (!shouldSendFakeBlocks(player)) continue;

            player.sendBlockChange(stationLocation, airData);
            // With a null hitbox list, only the base block is cleared.
            if (hitboxLocations != null) {
                for (Location loc : hitboxLocations) {
                    player.sendBlockChange(loc, airData);
                }
            }
        }
    }

    /**
     * Resends the fake blocks of one station to a player after a tick.
     *
     * @param player The player to send fake blocks to.
     * @param stationLoc The base station location.
     */
    public void resendFakeBlock(Player player, Location stationLoc) {
        // The player is checked now; the task itself only checks that the player is still online.
        if (!shouldSendFakeBlocks(player)) return;

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            sendFakeStation(player, stationLoc);
        }, 1L);
    }

    /**
     * Sends fake blocks for all fuel stations in a given world to a specific player.
     *
     * @param player The player to send fake blocks to.
     * @param world The world to send fake blocks for.
     */
    public void sendFakeStationsForWorld(Player player, World world) {
        if (!shouldSendFakeBlocks(player)) return;

        Set<Location> stations = fuelHandler.getFuelStations();
        if (stations.isEmpty()) return;

        for (Location stationLoc : stations) {
            // Calling equals on world avoids a call on the station's world, which may be null.
            if (!world.equals(stationLoc.getWorld())) continue;
            sendFakeStation(player, stationLoc);
        }
    }

    /**
     * Refreshes fake blocks for all players in a world who receive fake blocks.
     *
     * @param world The world to refresh.
     */
    public void refreshForAllBedrockPlayers(World world) {
        for (Player player : world.getPlayers()) {
            if (shouldSendFakeBlocks(player)) {
                sendFakeStationsForWorld(player, world);
            }
        }
    }

    /**
     * Refreshes fake blocks for all players who receive fake blocks across all worlds.
     */
    public void refreshAll() {
        for (World world : Bukkit.getWorlds()) {
            refreshForAllBedrockPlayers(world);
        }
    }
}
