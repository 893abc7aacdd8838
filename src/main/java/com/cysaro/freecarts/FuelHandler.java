/*
 * Manages fuel for freecart minecarts and the fuel-station blocks that refill them, all from one
 * Bukkit listener. A station is stored as its base block location, plus extra hitbox blocks placed
 * in air around it. The station list is rewritten to fuel-stations.yml on every add or removal and
 * is read back 20 ticks after construction; entries whose world is missing are retried on world
 * and server load. Cart fuel lives in each minecart's persistent data container and is cached in a
 * map, and a task that runs every 20 ticks drains it from moving carts that carry non-creative
 * riders. Right-clicks go to the refuel menu's nozzle session, to glass-bottle conversion or to
 * flint-and-steel explosions. Explosions and collisions remove a station and schedule its respawn
 * from a snapshot. The model, Bedrock, fuel-can and menu handlers are set after construction, and
 * code that uses them skips that work while they are null.
 */
package com.cysaro.freecarts;

import com.cysaro.freecarts.util.FuelStationVersionGate;
import com.cysaro.freecarts.util.VersionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;

/**
 * All access shown here comes from event handlers and from synchronous scheduler tasks, which run
 * on the server thread, so the maps below are plain unsynchronized collections.
 */
public class FuelHandler implements Listener {
    private final FreeCarts plugin;
    private final CartHandler cartHandler;
    /**
     * Base block locations of registered stations. Location equality compares world, coordinates,
     * yaw and pitch, so lookups pass block.getLocation() values, which match the keys stored here.
     */
    private final Set<Location> fuelStations;
    /**
     * Cache of fuel per cart UUID. setCartFuelLevel writes both this map and the cart's
     * "fuel_level" entry; getCartFuelLevel falls back to that entry on a cache miss.
     */
    private final Map<UUID, Integer> cartFuelLevels;
    private FuelStationModelHandler modelHandler;
    /**
     * Used only for the text in the station item's lore.
     */
    private double fuelStationSearchRadius;
    /**
     * Upper clamp bound in setCartFuelLevel, and the level reported for carts with no stored fuel.
     */
    private int maxFuelLevel;
    /**
     * Units drained per consumption-task run, which happens every 20 ticks, while a cart moves.
     * Fractions carry over between runs through an accumulator.
     */
    private double fuelConsumptionRate;
    private int refuelAmount;
    /**
     * Combined with refuelAmount in getRefuelCostPerUnit to get a price per unit.
     */
    private double refuelCost;
    private boolean enableLowFuelWarning;
    /**
     * Inclusive bound: with the default of 20, a level of 20 already triggers the low-fuel title.
     */
    private int lowFuelThreshold;
    /**
     * Material used for both the base block and every hitbox block. It falls back to BARRIER when
     * the configured name is not a Material.
     */
    private Material fuelStationBlock;
    private BukkitTask fuelConsumptionTask;
    private File fuelStationsFile;
    /**
     * Stays null when Vault or an Economy provider is absent; every charge in this class is then
     * skipped.
     */
    private Economy economy = null;
    private boolean fuelEnabled;

    // Explosion settings
    private boolean explosionEnabled;
    /**
     * Cast to float when passed to World.createExplosion.
     */
    private double explosionPower;
    private boolean explosionBreakBlocks;
    private boolean explosionSetFire;

    // Bottle → Fuel Can conversion
    private boolean bottleFillEnabled;
    /**
     * Charged per bottle converted unless the economy is missing or the player has
     * freecarts.fuel.infinite.
     */
    private double bottleFillCost;

    // Hitbox settings
    private int hitboxWidthX;
    private int hitboxWidthZ;
    private int hitboxHeight;

    /**
     * Base location mapped to the hitbox cells actually filled. A cell that was not air at
     * creation is not listed, and a station with no filled cells has no entry.
     */
    private final Map<Location, List<Location>> fuelStationHitboxes;
    /**
     * Base location mapped to a "widthX,widthZ,height" string. It is written to the file and
     * parsed by getFuelStationHitbox.
     */
    private final Map<Location, String> fuelStationHitboxData;
    /**
     * At most one pending respawn per location; scheduleRespawn cancels an earlier task before
     * storing a new one.
     */
    private final Map<Location, BukkitTask> respawnTasks;
    /**
     * Snapshots taken just before a collision or explosion removes a station; respawnFuelStation
     * consumes each one when it runs.
     */
    private final Map<Location, StationData> stationDataBeforeRemoval;
    /**
     * Model name per base. A missing entry is written to the file as "none".
     */
    private final Map<Location, String> fuelStationModels;

    /**
     * Fractional fuel carried between consumeFuelAutopilot calls, kept separately from the
     * consumption task's own accumulator.
     */
    private final Map<UUID, Double> autopilotFuelAccumulator = new HashMap<>();

    // Cross-handler references
    private FuelCanHandler fuelCanHandler;
    private FuelStationRefuelMenu refuelMenu;

    // Stations whose worlds were not yet loaded at STARTUP — retried when a world loads
    private final List<String> pendingStationEntries;

    /**
     * Notified with the base and its hitbox cells whenever a station is added or removed, if it
     * has been set.
     */
    private FuelStationBedrockHandler bedrockHandler;

    /**
     * Every map is created before the calls below, because loadFuelStations schedules work that
     * fills them.
     */
    public FuelHandler(FreeCarts plugin, CartHandler cartHandler) {
        this.plugin = plugin;
        this.cartHandler = cartHandler;
        this.fuelStations = new HashSet<>();
        this.cartFuelLevels = new HashMap<>();
        this.fuelStationHitboxes = new HashMap<>();
        this.fuelStationHitboxData = new HashMap<>();
        this.respawnTasks = new HashMap<>();
        this.stationDataBeforeRemoval = new HashMap<>();
        this.fuelStationsFile = new File(plugin.getDataFolder(), "fuel-stations.yml");
        this.fuelStationModels = new HashMap<>();
        this.pendingStationEntries = new ArrayList<>();

        // Config must be read first: station parsing needs fuelStationBlock, and the consumption
        // task reads fuelEnabled and the rates.
        loadConfig();
        reloadHitboxConfig();
        setupEconomy();
        startFuelConsumptionTask();
        // The station entries are processed by a delayed task, so setters called after this
        // constructor returns, such as setModelHandler, are already in place when models respawn
        // from the file.
        loadFuelStations();
    }

    /**
     * Each value falls back to the default shown when its key is missing from the config.
     */
    private void loadConfig() {
        this.fuelEnabled = plugin.getConfig().getBoolean("freecarts.fuel.enabled", true);
        this.fuelStationSearchRadius = plugin.getConfig().getDouble("freecarts.fuel.station-search-radius", 5.0);
        this.maxFuelLevel = plugin.getConfig().getInt("freecarts.fuel.max-fuel-level", 100);
        this.fuelConsumptionRate = plugin.getConfig().getDouble("freecarts.fuel.consumption-rate", 1.0);
        this.refuelAmount = plugin.getConfig().getInt("freecarts.fuel.refuel-amount", 50);
        this.refuelCost = plugin.getConfig().getDouble("freecarts.fuel.refuel-cost", 0.0);
        this.enableLowFuelWarning = plugin.getConfig().getBoolean("freecarts.fuel.low-fuel-warning", true);
        this.lowFuelThreshold = plugin.getConfig().getInt("freecarts.fuel.low-fuel-threshold", 20);

        // Load explosion settings
        this.explosionEnabled = plugin.getConfig().getBoolean("freecarts.fuel.explosion.enabled", true);
        this.explosionPower = plugin.getConfig().getDouble("freecarts.fuel.explosion.power", 3.0);
        this.explosionBreakBlocks = plugin.getConfig().getBoolean("freecarts.fuel.explosion.break-blocks", false);
        this.explosionSetFire = plugin.getConfig().getBoolean("freecarts.fuel.explosion.set-fire", false);

        // Bottle → Fuel Can settings
        this.bottleFillEnabled = plugin.getConfig().getBoolean("freecarts.fuel-can.bottle-fill-enabled", true);
        this.bottleFillCost = plugin.getConfig().getDouble("freecarts.fuel-can.bottle-fill-cost", 15.0);

        String blockName = plugin.getConfig().getString("freecarts.fuel.station-block", "BARRIER");
        try {
            // The name is upper-cased first, so "barrier" resolves to BARRIER; any name that is
            // not a Material constant logs a warning and uses BARRIER.
            this.fuelStationBlock = Material.valueOf(blockName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid fuel station block '" + blockName + "', using BARRIER");
            this.fuelStationBlock = Material.BARRIER;
        }
    }

    /**
     * Re-reads only the fields set in loadConfig. The consumption task reads fuelEnabled and
     * fuelConsumptionRate on each run, so changes there apply on the next run.
     */
    public void reloadConfig() {
        loadConfig();
    }

    /**
     * Reads the hitbox settings separately from loadConfig, at construction and on reload.
     * Stations already placed keep the dimensions stored for them.
     */
    public void reloadHitboxConfig() {
        this.hitboxWidthX = plugin.getConfig().getInt("freecarts.fuel.hitbox.width-x", 1);
        this.hitboxWidthZ = plugin.getConfig().getInt("freecarts.fuel.hitbox.width-z", 1);
        this.hitboxHeight = plugin.getConfig().getInt("freecarts.fuel.hitbox.height", 1);
    }

    /**
     * Economy stays null if the Vault plugin is not loaded or no Economy service is registered,
     * and no error is raised in either case.
     */
    private void setupEconomy() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return;
        }
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return;
        }
        economy = rsp.getProvider();
        plugin.getLogger().info("Hooked into economy: " + economy.getName());
    }

    /**
     * Fills a box of cells around the base with the station block. Example: widthX 3 gives
     * halfWidthX 1 and x from -1 to 1. widthX 2 gives x from -1 to 0, so even widths extend toward
     * negative coordinates. Height counts upward from the base's y.
     */
    private void createHitbox(Location baseLocation, int widthX, int widthZ, int height) {
        List<Location> hitboxLocations = new ArrayList<>();

        int halfWidthX = widthX / 2;
        int halfWidthZ = widthZ / 2;

        int xStart = -halfWidthX;
        // For width 0 the start is 0 and the end is -1, so the loop body never runs on that axis.
        int xEnd = (widthX - halfWidthX) - 1;
        int zStart = -halfWidthZ;
        int zEnd = (widthZ - halfWidthZ) - 1;

        for (int x = xStart; x <= xEnd; x++) {
            for (int z = zStart; z <= zEnd; z++) {
                for (int y = 0; y < height; y++) {
                    Location hitboxLoc = baseLocation.clone().add(x, y, z);
                    // The base cell itself belongs to the station, not to the hitbox, so it is
                    // never replaced or recorded.
                    if (x == 0 && z == 0 && y == 0) {
                        continue;
                    }
                    Block block = hitboxLoc.getBlock();
                    // Only air cells are taken over. Existing blocks are left alone and not
                    // recorded, so removeHitbox never turns them into air.
                    if (block.getType().isAir() || block.getType() == Material.CAVE_AIR || block.getType() == Material.VOID_AIR) {
                        block.setType(fuelStationBlock);
                        // Both keys are set so that code checking only "fuel_station", such as
                        // onBlockBreak and isFuelStation, also recognizes hitbox blocks.
                        block.setMetadata("fuel_station_hitbox", new FixedMetadataValue(plugin, true));
                        block.setMetadata("fuel_station", new FixedMetadataValue(plugin, true));
                        hitboxLocations.add(hitboxLoc);
                    }
                }
            }
        }

        // With the default 1x1x1 the only cell is the base, which is skipped, so no entry is
        // stored and getHitboxLocations returns null.
        if (!hitboxLocations.isEmpty()) {
            fuelStationHitboxes.put(baseLocation, hitboxLocations);
        }
    }

    /**
     * Removes the map entry first, then turns each recorded cell to air only if it still carries
     * the hitbox metadata.
     */
    private void removeHitbox(Location baseLocation) {
        List<Location> hitboxLocations = fuelStationHitboxes.remove(baseLocation);
        if (hitboxLocations != null) {
            for (Location loc : hitboxLocations) {
                Block block = loc.getBlock();
                if (block.hasMetadata("fuel_station_hitbox")) {
                    block.removeMetadata("fuel_station_hitbox", plugin);
                    block.removeMetadata("fuel_station", plugin);
                    block.setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Scans every station's hitbox list, so the cost grows with the number of stations. It returns
     * null for blocks without hitbox metadata or not found in any list.
     */
    private Location findBaseStationFromHitbox(Block block) {
        if (block.hasMetadata("fuel_station_hitbox")) {
            for (Location stationLoc : fuelStations) {
                List<Location> hitboxLocs = fuelStationHitboxes.get(stationLoc);
                if (hitboxLocs != null && hitboxLocs.contains(block.getLocation())) {
                    return stationLoc;
                }
            }
        }
        return null;
    }

    /**
     * Accepts a base block or a hitbox block and returns the base location, or null for any other
     * block.
     */
    public Location findBaseStationPublic(Block block) {
        if (fuelStations.contains(block.getLocation())) return block.getLocation();
        if (block.hasMetadata("fuel_station_hitbox")) return findBaseStationFromHitbox(block);
        return null;
    }

    /**
     * Until this is called, stations load and respawn without models.
     */
    public void setModelHandler(FuelStationModelHandler modelHandler) {
        this.modelHandler = modelHandler;
    }

    public void setBedrockHandler(FuelStationBedrockHandler bedrockHandler) {
        this.bedrockHandler = bedrockHandler;
    }

    public void setFuelCanHandler(FuelCanHandler fuelCanHandler) {
        this.fuelCanHandler = fuelCanHandler;
    }

    public void setRefuelMenu(FuelStationRefuelMenu refuelMenu) {
        this.refuelMenu = refuelMenu;
    }

    /**
     * Returns quietly if the file does not exist yet; it is first written by saveFuelStations.
     */
    private void loadFuelStations() {
        if (!fuelStationsFile.exists()) {
            return;
        }
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(fuelStationsFile);
            // Each entry has the form "world,x,y,z;widthX,widthZ,height;model".
            List<String> locations = config.getStringList("fuel-stations");

            // Load after a short delay; entries whose world is still missing are
            // queued and retried in onWorldLoad().
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                for (String locString : locations) {
                    if (!tryLoadStationEntry(locString)) {
                        pendingStationEntries.add(locString);
                        // The text before the first comma is the world name.
                        plugin.getLogger().info("Deferring fuel station load (world not ready): " + locString.split(",")[0]);
                    }
                }
            }, 20L);

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load fuel stations: " + e.getMessage());
        }
    }

    /**
     * Attempts to load a single fuel station entry string.
     *
     * @return {@code true} if the entry was loaded (or permanently skipped due to a
     *         data format error — re-queuing won't fix malformed data).
     *         {@code false} if the world was not yet available and the entry should
     *         be retried when a world loads.
     */
    private boolean tryLoadStationEntry(String locString) {
        // Example: "world,10.0,64.0,-3.0;3,3,2;none" splits into the location, the hitbox
        // dimensions and the model name.
        String[] parts = locString.split(";");
        String locPart = parts[0];
        // Older entries without the later parts use the current config dimensions and no model.
        String hitboxPart = parts.length > 1 ? parts[1] : hitboxWidthX + "," + hitboxWidthZ + "," + hitboxHeight;
        String modelName = parts.length > 2 ? parts[2] : "none";

        String[] coords = locPart.split(",");
        // Example: "world,1,64" yields three parts and is dropped for good instead of being queued
        // for retry.
        if (coords.length != 4) {
            return true; // Permanent format error — skip it, retrying won't fix it
        }

        World world = Bukkit.getWorld(coords[0]);
        if (world == null) {
            return false; // Not yet available — caller queues it for retry
        }

        try {
            Location loc = new Location(world,
                    Double.parseDouble(coords[1]),
                    Double.parseDouble(coords[2]),
                    Double.parseDouble(coords[3]));
            // The location is registered even when the block there no longer matches the station
            // block. In that case the metadata, hitbox and model steps below are skipped.
            fuelStations.add(loc);
            fuelStationHitboxData.put(loc, hitboxPart);
            if (!modelName.equals("none")) {
                fuelStationModels.put(loc, modelName);
            }

            Block block = loc.getBlock();
            if (block.getType() == fuelStationBlock) {
                // Block metadata is held only in server memory, so it has to be attached again
                // after every load.
                block.setMetadata("fuel_station", new FixedMetadataValue(plugin, true));
                String[] dimensions = hitboxPart.split(",");
                // If the stored dimensions do not have exactly three parts, no hitbox is built at
                // all. Only a non-numeric value falls back to the config dimensions.
                if (dimensions.length == 3) {
                    try {
                        int widthX = Integer.parseInt(dimensions[0].trim());
                        int widthZ = Integer.parseInt(dimensions[1].trim());
                        int height = Integer.parseInt(dimensions[2].trim());
                        createHitbox(loc, widthX, widthZ, height);
                    } catch (NumberFormatException e) {
                        plugin.getLogger().warning("Invalid hitbox data: " + hitboxPart);
                        createHitbox(loc, hitboxWidthX, hitboxWidthZ, hitboxHeight);
                    }
                }
                String savedModelName = fuelStationModels.get(loc);
                // The hasModelAtLocation check avoids spawning a second model where one already
                // exists.
                if (modelHandler != null && !modelHandler.hasModelAtLocation(loc) && savedModelName != null
                        && !savedModelName.equals("none")) {
                    File savedModelFile = new File(modelHandler.getModelsFolder(), savedModelName + ".txt");
                    if (savedModelFile.exists()) {
                        modelHandler.spawnModel(loc, savedModelFile);
                    } else {
                        plugin.getLogger().warning("Model file not found for '" + savedModelName + "', skipping model respawn");
                    }
                }
            }
        } catch (NumberFormatException e) {
            plugin.getLogger().warning("Invalid fuel station location: " + locString);
        }
        // Also returned after a coordinate parse error, so the caller drops that entry instead of
        // queuing it.
        return true;
    }

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // Retry fuel stations that were deferred because their world was not loaded yet.
        if (pendingStationEntries.isEmpty()) return;

        plugin.getLogger().info("ServerLoadEvent: retrying " + pendingStationEntries.size()
                + " deferred fuel station(s)...");
        // Entries are collected into a new list, because removing them from pendingStationEntries
        // while iterating over it would throw.
        List<String> stillPending = new ArrayList<>();
        for (String entry : pendingStationEntries) {
            if (!tryLoadStationEntry(entry)) {
                stillPending.add(entry);
            }
        }
        // Entries whose world is still missing are logged and kept for a later world load.
        pendingStationEntries.retainAll(stillPending);

        if (!stillPending.isEmpty()) {
            plugin.getLogger().warning(stillPending.size()
                    + " fuel station(s) could not be loaded — world(s) not found: ");
            for (String entry : stillPending) {
                plugin.getLogger().warning("  - " + entry.split(",")[0]);
            }
        } else {
            plugin.getLogger().info("All deferred fuel stations loaded successfully.");
        }
    }

    /**
     * Every pending entry is retried on each world load, whichever world it belongs to. removeIf
     * drops each entry that tryLoadStationEntry reports as finished, including malformed ones.
     */
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // Stations deferred because their world was not loaded yet load with it.
        pendingStationEntries.removeIf(this::tryLoadStationEntry);
    }

    /**
     * Called after every station add or removal and from cleanup. Errors are logged, not thrown,
     * so callers carry on with in-memory state that may differ from the file.
     */
    private void saveFuelStations() {
        try {
            YamlConfiguration config = new YamlConfiguration();
            List<String> locations = new ArrayList<>();
            for (Location loc : fuelStations) {
                // The whole file is rewritten from fuelStations and the entries still waiting for
                // their world on every save. Anything else not currently registered, such as a
                // station waiting to respawn, is left out of the file. Iteration order follows the
                // HashSet, so entries are not stored in any fixed order.
                String hitboxData = fuelStationHitboxData.getOrDefault(loc, hitboxWidthX + "," + hitboxWidthZ + "," + hitboxHeight);
                String modelName = fuelStationModels.getOrDefault(loc, "none");
                // Coordinates are written as doubles, for example
                // "world,10.0,64.0,-3.0;3,3,2;none", which tryLoadStationEntry parses back with
                // Double.parseDouble.
                String locString = loc.getWorld().getName() + ","
                        + loc.getX() + ","
                        + loc.getY() + ","
                        + loc.getZ() + ";"
                        + hitboxData + ";"
                        + modelName;
                locations.add(locString);
            }
            // Entries still waiting for their world are appended as the raw strings read from the
            // file, so a save made before the world loads keeps them.
            locations.addAll(pendingStationEntries);
            config.set("fuel-stations", locations);
            config.save(fuelStationsFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save fuel stations: " + e.getMessage());
        }
    }

    /**
     * The item carries two persistent tags. The boolean "fuel_station" marks it for
     * isFuelStationItem, and the "fuel_station_hitbox" string holds the dimensions that
     * onBlockPlace reads back.
     */
    public ItemStack createFuelStationItem(int widthX, int widthZ, int height) {
        if (!FuelStationVersionGate.isFuelStationSupported()) {
            plugin.getLogger().warning("Attempted to create fuel station item on unsupported version!");
            // The fallback item has no tags, so placing it is not detected as a station.
            return new ItemStack(Material.BARRIER);
        }
        ItemStack item = new ItemStack(fuelStationBlock);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.translateColors("&6Fuel Station"));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.translateColors("&7Place this block to create a fuel station"));
            lore.add(plugin.translateColors("&7Right-click to refuel nearby freecarts"));
            lore.add(plugin.translateColors("&7Search radius: &e" + fuelStationSearchRadius + " blocks"));
            lore.add(plugin.translateColors("&7Hitbox: &e" + widthX + "x" + widthZ + "x" + height + " blocks"));
            meta.setLore(lore);
            NamespacedKey key = new NamespacedKey(plugin, "fuel_station");
            meta.getPersistentDataContainer().set(key, VersionUtil.BOOLEAN, true);
            NamespacedKey hitboxKey = new NamespacedKey(plugin, "fuel_station_hitbox");
            // Example: 3, 3 and 2 are stored as "3,3,2".
            String hitboxData = widthX + "," + widthZ + "," + height;
            meta.getPersistentDataContainer().set(hitboxKey, PersistentDataType.STRING, hitboxData);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Uses the current config dimensions.
     */
    public ItemStack createFuelStationItem() {
        return createFuelStationItem(hitboxWidthX, hitboxWidthZ, hitboxHeight);
    }

    /**
     * Returns false without changing anything if the location is not a registered base. No item is
     * given here.
     */
    public boolean pickupFuelStation(Location baseStationLoc) {
        Block stationBlock = baseStationLoc.getBlock();
        if (!fuelStations.contains(baseStationLoc)) {
            return false;
        }
        // The registration is removed before the block turns to air, so the hitbox and the Bedrock
        // notification still see the station's data.
        removeFuelStation(stationBlock);
        if (modelHandler != null) {
            modelHandler.removeModel(baseStationLoc);
        }
        stationBlock.setType(Material.AIR);
        return true;
    }

    /**
     * Always returns three values. Example: stored "3,x,2" parses widthX as 3 before failing on
     * "x", so the result is 3 followed by the config width-z and height.
     */
    public int[] getFuelStationHitbox(Location location) {
        String hitboxData = fuelStationHitboxData.getOrDefault(location, hitboxWidthX + "," + hitboxWidthZ + "," + hitboxHeight);
        int widthX = hitboxWidthX;
        int widthZ = hitboxWidthZ;
        int height = hitboxHeight;
        String[] dimensions = hitboxData.split(",");
        if (dimensions.length == 3) {
            try {
                widthX = Integer.parseInt(dimensions[0].trim());
                widthZ = Integer.parseInt(dimensions[1].trim());
                height = Integer.parseInt(dimensions[2].trim());
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Invalid hitbox data: " + hitboxData);
            }
        }
        return new int[]{widthX, widthZ, height};
    }

    /**
     * Checks only the persistent boolean tag, not the item's material or name.
     */
    private boolean isFuelStationItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        NamespacedKey key = new NamespacedKey(plugin, "fuel_station");
        return meta.getPersistentDataContainer().has(key, VersionUtil.BOOLEAN);
    }

    /**
     * The block must be the station material, and then either carry the metadata (bases and hitbox
     * cells) or be a registered base.
     */
    private boolean isFuelStation(Block block) {
        if (block.getType() != fuelStationBlock) return false;
        return block.hasMetadata("fuel_station") || fuelStations.contains(block.getLocation());
    }

    /**
     * Registers a base: metadata, maps, hitbox, an immediate save, then a Bedrock notification
     * with the cells just placed.
     */
    private void setupFuelStation(Block block, int widthX, int widthZ, int height, String modelName) {
        block.setMetadata("fuel_station", new FixedMetadataValue(plugin, true));
        Location loc = block.getLocation();
        fuelStations.add(loc);
        String hitboxData = widthX + "," + widthZ + "," + height;
        fuelStationHitboxData.put(loc, hitboxData);
        // A null or empty name stores no entry, which is saved as "none".
        if (modelName != null && !modelName.isEmpty()) {
            fuelStationModels.put(loc, modelName);
        }
        createHitbox(loc, widthX, widthZ, height);
        saveFuelStations();
        if (bedrockHandler != null) {
            // An empty list stands in for stations whose hitbox filled no cells.
            List<Location> hitboxLocs = fuelStationHitboxes.getOrDefault(loc, Collections.emptyList());
            bedrockHandler.onStationAdded(loc, hitboxLocs);
        }
    }

    /**
     * Leaves the base block's material unchanged; every caller sets it to air afterwards.
     */
    private void removeFuelStation(Block block) {
        block.removeMetadata("fuel_station", plugin);
        Location loc = block.getLocation();
        // The list has to be read before removeHitbox deletes the entry, so the Bedrock handler
        // still receives the cells.
        List<Location> hitboxLocs = fuelStationHitboxes.getOrDefault(loc, Collections.emptyList());
        if (bedrockHandler != null) {
            bedrockHandler.onStationRemoved(loc, hitboxLocs);
        }
        fuelStations.remove(loc);
        removeHitbox(loc);
        // A respawn takes the model name from its StationData snapshot.
        fuelStationModels.remove(loc);
        fuelStationHitboxData.remove(loc);
        saveFuelStations();
    }

    /**
     * Looks in the cache first, then scans every loaded world's entities for the cart's stored
     * "fuel_level" and caches a value if one is found.
     */
    public int getCartFuelLevel(UUID cartId) {
        if (cartFuelLevels.containsKey(cartId)) {
            return cartFuelLevels.get(cartId);
        }
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart) {
                    Minecart cart = (Minecart) entity;
                    if (cart.getUniqueId().equals(cartId)) {
                        NamespacedKey fuelKey = new NamespacedKey(plugin, "fuel_level");
                        if (cart.getPersistentDataContainer().has(fuelKey, PersistentDataType.INTEGER)) {
                            Integer fuelLevel = cart.getPersistentDataContainer().get(fuelKey, PersistentDataType.INTEGER);
                            if (fuelLevel != null) {
                                cartFuelLevels.put(cartId, fuelLevel);
                                return fuelLevel;
                            }
                        }
                        // Stops scanning this world once the cart is found; the outer loop still
                        // walks the remaining worlds.
                        break;
                    }
                }
            }
        }
        // A cart that is not loaded, or has no stored level, reads as full. That default is not
        // cached.
        return maxFuelLevel;
    }

    /**
     * Example with maxFuelLevel 100: 130 is stored as 100 and -5 as 0. The cache is updated even
     * when no loaded cart matches the UUID.
     */
    public void setCartFuelLevel(UUID cartId, int fuelLevel) {
        int clampedLevel = Math.max(0, Math.min(maxFuelLevel, fuelLevel));
        cartFuelLevels.put(cartId, clampedLevel);
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart) {
                    Minecart cart = (Minecart) entity;
                    if (cart.getUniqueId().equals(cartId)) {
                        NamespacedKey fuelKey = new NamespacedKey(plugin, "fuel_level");
                        cart.getPersistentDataContainer().set(fuelKey, PersistentDataType.INTEGER, clampedLevel);
                        break;
                    }
                }
            }
        }
    }

    /**
     * With fuel disabled every cart counts as having fuel.
     */
    public boolean cartHasFuel(UUID cartId) {
        if (!fuelEnabled) return true;
        return getCartFuelLevel(cartId) > 0;
    }

    /**
     * The difference is truncated toward zero: 10 minus 2.5 gives 7.5, which is stored as 7.
     */
    public void consumeFuel(UUID cartId, double amount) {
        int currentFuel = getCartFuelLevel(cartId);
        setCartFuelLevel(cartId, (int) (currentFuel - amount));
    }

    /**
     * Example with a rate of 1.0: each call adds 0.05, so one unit is drained every 20 calls and
     * the remainder carries over.
     */
    public void consumeFuelAutopilot(UUID cartId) {
        if (!fuelEnabled) return;
        double perTick = fuelConsumptionRate / 20.0;
        double accumulated = autopilotFuelAccumulator.getOrDefault(cartId, 0.0) + perTick;
        int toConsume = (int) accumulated;
        autopilotFuelAccumulator.put(cartId, accumulated - toConsume);
        if (toConsume > 0) {
            consumeFuel(cartId, toConsume);
        }
    }

    /**
     * Goes through setCartFuelLevel, so the result is clamped: 90 plus 50 with a maximum of 100
     * stores 100.
     */
    public void addFuel(UUID cartId, int amount) {
        int currentFuel = getCartFuelLevel(cartId);
        setCartFuelLevel(cartId, currentFuel + amount);
    }

    /**
     * A minecart counts as a freecart only when its persistent container holds the boolean
     * "freecart" tag.
     */
    private boolean isFreecart(Minecart cart) {
        NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
        return cart.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN);
    }

    /**
     * Besides the fuel-disabled message this only starts a nozzle session; nothing happens while
     * refuelMenu is null.
     */
    private void refuelNearestCart(Location fuelStationLoc, Player player) {
        if (!fuelEnabled) {
            player.sendMessage(plugin.getMessage("fuel-disabled"));
            return;
        }
        // Hand off to the refuel menu's nozzle session.
        if (refuelMenu != null) {
            refuelMenu.startNozzleSession(player, fuelStationLoc);
        }
    }

    /**
     * Fills the cart to the maximum without any cost or station. It returns false only when fuel
     * is disabled.
     */
    public boolean adminRefuel(Player admin, Minecart cart) {
        if (!fuelEnabled) {
            admin.sendMessage(plugin.getMessage("fuel-disabled"));
            return false;
        }
        UUID cartId = cart.getUniqueId();
        int oldFuel = getCartFuelLevel(cartId);
        setCartFuelLevel(cartId, maxFuelLevel);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("old", String.valueOf(oldFuel));
        placeholders.put("new", String.valueOf(maxFuelLevel));
        admin.sendMessage(plugin.translateColors("&a[Admin] ") + plugin.getMessage("refuel-success", placeholders));
        return true;
    }

    /**
     * The task runs every 20 ticks from the first tick. cleanup cancels it through
     * fuelConsumptionTask.
     */
    private void startFuelConsumptionTask() {
        fuelConsumptionTask = new BukkitRunnable() {
            // These maps belong to the runnable instance and persist across its runs until the
            // task is cancelled.
            private final Map<UUID, Integer> lastShownFuel = new HashMap<>();
            private final Map<UUID, Boolean> hasShownWarning = new HashMap<>();
            private final Map<UUID, Double> fuelAccumulator = new HashMap<>();

            @Override
            public void run() {
                // The whole run is skipped while fuel is disabled, and the field is re-read on
                // each run.
                if (!fuelEnabled) return;
                // Collect minecarts from all worlds
                List<Entity> allEntities = Bukkit.getWorlds().stream()
                        .flatMap(world -> world.getEntities().stream())
                        .filter(e -> e instanceof Minecart)
                        .toList();

                for (Entity entity : allEntities) {
                    Minecart cart = (Minecart) entity;
                    if (!isFreecart(cart)) continue;

                    // Non-creative players riding the cart directly or on an armor stand seat
                    List<Player> riders = new ArrayList<>();
                    for (Entity passenger : cart.getPassengers()) {
                        // A rider sitting on an armor stand that rides the cart counts the same as
                        // one riding the cart directly.
                        if (passenger instanceof ArmorStand) {
                            for (Entity subPassenger : passenger.getPassengers()) {
                                if (subPassenger instanceof Player && ((Player) subPassenger).getGameMode() != GameMode.CREATIVE) {
                                    riders.add((Player) subPassenger);
                                }
                            }
                        } else if (passenger instanceof Player) {
                            Player p = (Player) passenger;
                            if (p.getGameMode() != GameMode.CREATIVE) {
                                riders.add(p);
                            }
                        }
                    }
                    // Carts with only creative riders, or with no riders, neither use fuel nor
                    // show titles.
                    if (riders.isEmpty()) continue;

                    UUID cartId = cart.getUniqueId();
                    // Read once, before this run drains anything, and used for both the warning
                    // and the empty check below.
                    int fuelLevel = getCartFuelLevel(cartId);

                    for (Player player : riders) {
                        // Warnings are tracked per player, not per cart. With threshold 20, fuel
                        // 20 warns once, fuel above 20 resets the flag, and fuel 0 changes neither
                        // state.
                        if (enableLowFuelWarning && fuelLevel <= lowFuelThreshold && fuelLevel > 0) {
                            Boolean warned = hasShownWarning.get(player.getUniqueId());
                            if (warned == null || !warned) {
                                player.sendTitle(
                                        plugin.getMessage("fuel-low-title1"),
                                        plugin.getMessage("fuel-low-title2"),
                                        10, 40, 10);
                                hasShownWarning.put(player.getUniqueId(), true);
                            }
                        } else if (fuelLevel > lowFuelThreshold) {
                            hasShownWarning.put(player.getUniqueId(), false);
                        }
                    }

                    // A squared speed above 0.01 means more than 0.1 blocks per tick, so nearly
                    // stationary carts use no fuel.
                    if (cart.getVelocity().lengthSquared() > 0.01) {
                        // Example with a rate of 0.3: the accumulator goes 0.3, 0.6, 0.9, then
                        // 1.2, which drains 1 and leaves 0.2.
                        double accumulated = fuelAccumulator.getOrDefault(cartId, 0.0) + fuelConsumptionRate;
                        int toConsume = (int) accumulated;
                        fuelAccumulator.put(cartId, accumulated - toConsume);
                        if (toConsume > 0) {
                            consumeFuel(cartId, toConsume);
                        }
                        // Uses the level read before this run's drain, so the slowdown and the
                        // empty title start on the run after the level first reaches zero.
                        if (fuelLevel <= 0) {
                            // Cuts the speed to a tenth on every run while the cart is out of
                            // fuel.
                            cart.setVelocity(cart.getVelocity().multiply(0.1));
                            for (Player player : riders) {
                                player.sendTitle(
                                        plugin.getMessage("fuel-dry-title1"),
                                        plugin.getMessage("fuel-dry-title2"),
                                        10, 60, 10);
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Bottle → Fuel Can conversion at a station
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Handles right-clicking a station with a glass bottle.
     * Consumes the bottle (1 pc), charges the config amount, and gives a Fuel Can.
     *
     * @return true if the bottle action was handled (caller should stop processing).
     */
    private boolean handleBottleFill(Player player, Location stationLoc) {
        // Returning false lets onPlayerInteract continue with the normal refuel path.
        if (!bottleFillEnabled) return false;
        if (fuelCanHandler == null) return false;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() != Material.GLASS_BOTTLE) return false;

        // Returns true after refusing, so the caller still cancels the event.
        if (!player.hasPermission("freecarts.fuel.use")) {
            player.sendMessage(plugin.translateColors("&cYou don't have permission to use fuel stations!"));
            return true;
        }

        // Players with this permission convert bottles for free.
        boolean hasInfiniteFuel = player.hasPermission("freecarts.fuel.infinite");

        // Charge for the conversion
        if (bottleFillCost > 0 && economy != null && !hasInfiniteFuel) {
            // Only reached when an economy is hooked; without one the conversion is always free.
            if (!economy.has(player, bottleFillCost)) {
                player.sendMessage(plugin.getMessage("insufficient-funds",
                        "cost", economy.format(bottleFillCost)));
                return true;
            }
            economy.withdrawPlayer(player, bottleFillCost);
            player.sendMessage(plugin.getMessage("fuel-payment", "cost", economy.format(bottleFillCost)));
        }

        // Consume 1 bottle
        if (hand.getAmount() > 1) {
            // Example: a stack of 5 bottles becomes 4 and is written back to the main hand.
            hand.setAmount(hand.getAmount() - 1);
            player.getInventory().setItemInMainHand(hand);
        } else {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        }

        // Give Fuel Can
        ItemStack fuelCan = fuelCanHandler.createFuelCanItem();
        // The can is dropped at the player's feet only when no slot is empty, even if it could
        // have stacked onto an existing can.
        if (player.getInventory().firstEmpty() != -1) {
            player.getInventory().addItem(fuelCan);
        } else {
            player.getWorld().dropItem(player.getLocation(), fuelCan);
            player.sendMessage(plugin.getMessage("inv-full-fuel-can"));
        }

        player.sendMessage(plugin.getMessage("bottle-filled-to-fuelcan"));
        // Any exception from playing the sound is ignored, so the conversion still counts as
        // handled.
        try { player.playSound(stationLoc, Sound.ITEM_BOTTLE_FILL, 1f, 1f); } catch (Exception ignored) {}
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Events
    // ─────────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // Only tagged station items are handled; all other placements pass through untouched.
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        if (isFuelStationItem(item)) {
            // On unsupported server versions the placement is cancelled, so the item stays in the
            // player's hand.
            if (!FuelStationVersionGate.isFuelStationSupported()) {
                event.setCancelled(true);
                FuelStationVersionGate.sendVersionWarning(player);
                return;
            }
            if (player.hasPermission("freecarts.fuel.place")) {
                // Starts from the config dimensions and uses the item's stored ones if present. A
                // partial parse keeps whichever values were read before the failure.
                int widthX = hitboxWidthX;
                int widthZ = hitboxWidthZ;
                int height = hitboxHeight;
                if (item.hasItemMeta()) {
                    ItemMeta meta = item.getItemMeta();
                    NamespacedKey hitboxKey = new NamespacedKey(plugin, "fuel_station_hitbox");
                    if (meta.getPersistentDataContainer().has(hitboxKey, PersistentDataType.STRING)) {
                        String hitboxData = meta.getPersistentDataContainer().get(hitboxKey, PersistentDataType.STRING);
                        String[] dimensions = hitboxData.split(",");
                        if (dimensions.length == 3) {
                            try {
                                widthX = Integer.parseInt(dimensions[0].trim());
                                widthZ = Integer.parseInt(dimensions[1].trim());
                                height = Integer.parseInt(dimensions[2].trim());
                            } catch (NumberFormatException e) {
                                plugin.getLogger().warning("Invalid hitbox data in fuel station item: " + hitboxData);
                            }
                        }
                    }
                }
                // The model name recorded for the station is whatever model the handler has active
                // at placement time.
                String modelName = modelHandler != null ? modelHandler.getActiveModelName() : null;
                setupFuelStation(event.getBlock(), widthX, widthZ, height, modelName);
                if (modelHandler != null && modelHandler.hasActiveModel()) {
                    modelHandler.spawnModel(event.getBlock().getLocation());
                }
                player.sendMessage(plugin.getMessage("station-placed"));
            } else {
                // Without permission the placement is cancelled, so no block is placed and no
                // station is registered.
                event.setCancelled(true);
                player.sendMessage(plugin.getMessage("no-permission-fuel-place"));
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Breaking a hitbox cell removes the whole station it belongs to, found through the
        // metadata on the cell.
        Block block = event.getBlock();
        Location baseStation = null;
        if (block.hasMetadata("fuel_station")) {
            if (fuelStations.contains(block.getLocation())) {
                baseStation = block.getLocation();
            } else if (block.hasMetadata("fuel_station_hitbox")) {
                baseStation = findBaseStationFromHitbox(block);
            }
        }
        if (baseStation != null) {
            Player player = event.getPlayer();
            if (player.hasPermission("freecarts.fuel.remove")) {
                // The event is cancelled even when removal is allowed; the handler clears the
                // blocks itself and drops its own item instead of the vanilla drop.
                event.setCancelled(true);
                Block stationBlock = baseStation.getBlock();
                // The dimensions are read before removeFuelStation deletes them, so the dropped
                // item keeps the station's own hitbox size.
                int[] dimensions = getFuelStationHitbox(baseStation);
                removeFuelStation(stationBlock);
                if (modelHandler != null) {
                    modelHandler.removeModel(baseStation);
                }
                if (player.getGameMode() != GameMode.CREATIVE) {
                    ItemStack fuelStationItem = createFuelStationItem(dimensions[0], dimensions[1], dimensions[2]);
                    stationBlock.getWorld().dropItem(baseStation, fuelStationItem);
                }
                stationBlock.setType(Material.AIR);
                player.sendMessage(plugin.getMessage("station-removed"));
            } else {
                // Players without permission cannot break either the base or its hitbox cells.
                event.setCancelled(true);
                player.sendMessage(plugin.getMessage("no-permission-fuel-remove"));
            }
        }
    }

    /**
     * Removes the station like an explosion does, without the blast, and queues its respawn.
     * Blocks that are not part of a station are ignored.
     */
    public void removeFuelStationForCollision(Block block) {
        Location baseStation = findBaseStationPublic(block);
        if (baseStation == null) return;
        int[] dimensions = getFuelStationHitbox(baseStation);
        String modelName = fuelStationModels.get(baseStation);
        boolean hadModel = modelHandler != null && modelHandler.hasModelAtLocation(baseStation);
        // The snapshot is taken before removeFuelStation clears the dimensions and model name it
        // needs.
        StationData data = new StationData(dimensions[0], dimensions[1], dimensions[2], hadModel, modelName);
        // A clone is used as the key so that a later change to the caller's Location cannot affect
        // the stored snapshot.
        stationDataBeforeRemoval.put(baseStation.clone(), data);
        Block stationBlock = baseStation.getBlock();
        removeFuelStation(stationBlock);
        if (modelHandler != null) {
            modelHandler.removeModel(baseStation);
        }
        stationBlock.setType(Material.AIR);
        scheduleRespawn(baseStation);
    }

    /**
     * With respawn disabled nothing is scheduled, and the snapshot stays in
     * stationDataBeforeRemoval.
     */
    private void scheduleRespawn(Location location) {
        boolean respawnEnabled = plugin.getConfig().getBoolean("freecarts.fuel.respawn.enabled", true);
        if (!respawnEnabled) return;
        // A second removal at the same spot cancels the earlier timer, so only the latest one
        // fires.
        if (respawnTasks.containsKey(location)) {
            respawnTasks.get(location).cancel();
        }
        int respawnDelay = plugin.getConfig().getInt("freecarts.fuel.respawn.delay-seconds", 20);
        // The delay is in seconds and converted to ticks: 20 seconds becomes 400 ticks.
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                respawnFuelStation(location);
            }
        }.runTaskLater(plugin, respawnDelay * 20L);
        respawnTasks.put(location, task);
    }

    /**
     * Rebuilds a station from its snapshot. Without a snapshot it only logs a warning and leaves
     * respawnTasks untouched.
     */
    private void respawnFuelStation(Location location) {
        StationData data = stationDataBeforeRemoval.remove(location);
        if (data == null) {
            plugin.getLogger().warning("No station data found for respawn at " + location);
            return;
        }
        Block block = location.getBlock();
        // The name comes from the snapshot, as removeFuelStation drops it from fuelStationModels.
        String savedModelName = data.modelName;
        // The block must be the station material first, so that isFuelStation and a later file
        // load both recognize it.
        block.setType(fuelStationBlock);
        // This registers, builds the hitbox, saves the file and notifies Bedrock, the same as a
        // fresh placement.
        setupFuelStation(block, data.widthX, data.widthZ, data.height, savedModelName);
        if (modelHandler != null && savedModelName != null && !savedModelName.equals("none")) {
            File savedModelFile = new File(modelHandler.getModelsFolder(), savedModelName + ".txt");
            if (savedModelFile.exists()) {
                modelHandler.spawnModel(location, savedModelFile);
            } else {
                plugin.getLogger().warning("Model file not found for '" + savedModelName + "', skipping model respawn");
            }
        }
        boolean notifyNearby = plugin.getConfig().getBoolean("freecarts.fuel.respawn.notify-nearby", true);
        double notifyRadius = plugin.getConfig().getDouble("freecarts.fuel.respawn.notify-radius", 20.0);
        if (notifyNearby) {
            // The search is a box extending the radius in each direction, not a sphere, so players
            // near the corners are also told.
            for (Entity entity : location.getWorld().getNearbyEntities(location, notifyRadius, notifyRadius, notifyRadius)) {
                if (entity instanceof Player) {
                    Player player = (Player) entity;
                    player.sendMessage(plugin.getMessage("station-respawned"));
                    player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.0f);
                }
            }
        }
        // Particles appear one block above the centre of the base block.
        location.getWorld().spawnParticle(VersionUtil.HAPPY_VILLAGER,
                location.clone().add(0.5, 1, 0.5),
                20, 0.5, 0.5, 0.5, 0.1
        );
        // The finished task removes itself, so a later scheduleRespawn does not cancel a task that
        // has already run.
        respawnTasks.remove(location);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The explosion path runs only for right-clicks on a block with flint and steel. Every
        // other click falls through to the refuel logic below.
        if (explosionEnabled && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Block block = event.getClickedBlock();
            ItemStack item = event.getItem();
            if (item != null && item.getType() == Material.FLINT_AND_STEEL) {
                Location baseStation = null;
                if (block.hasMetadata("fuel_station")) {
                    if (fuelStations.contains(block.getLocation())) {
                        baseStation = block.getLocation();
                    } else if (block.hasMetadata("fuel_station_hitbox")) {
                        baseStation = findBaseStationFromHitbox(block);
                    }
                }
                if (baseStation != null) {
                    // The event is cancelled so vanilla flint and steel does not act, which is why
                    // durability is applied by hand below.
                    event.setCancelled(true);
                    Player player = event.getPlayer();
                    // Captured before removal for the same reason as in
                    // removeFuelStationForCollision.
                    int[] dimensions = getFuelStationHitbox(baseStation);
                    String modelName = fuelStationModels.get(baseStation);
                    boolean hadModel = modelHandler != null && modelHandler.hasModelAtLocation(baseStation);
                    StationData data = new StationData(dimensions[0], dimensions[1], dimensions[2], hadModel, modelName);
                    stationDataBeforeRemoval.put(baseStation.clone(), data);
                    Block stationBlock = baseStation.getBlock();
                    removeFuelStation(stationBlock);
                    if (modelHandler != null) {
                        modelHandler.removeModel(baseStation);
                    }
                    stationBlock.setType(Material.AIR);
                    // The blast is centred in the middle of the base block.
                    Location explosionLoc = baseStation.clone().add(0.5, 0.5, 0.5);
                    baseStation.getWorld().createExplosion(
                            explosionLoc,
                            (float) explosionPower,
                            explosionSetFire,
                            explosionBreakBlocks
                    );
                    // Durability is applied by hand because the event is cancelled. The item is
                    // removed from the hand it was used in once its damage reaches the material's
                    // maximum.
                    if (player.getGameMode() != GameMode.CREATIVE && item.getType() == Material.FLINT_AND_STEEL) {
                        ItemMeta meta = item.getItemMeta();
                        if (meta instanceof Damageable) {
                            Damageable damageable = (Damageable) meta;
                            damageable.setDamage(damageable.getDamage() + 1);
                            item.setItemMeta(damageable);
                            // Example: flint and steel has a maximum durability of 64, so the use
                            // that brings its damage to 64 removes the item.
                            if (damageable.getDamage() >= item.getType().getMaxDurability()) {
                                item.setAmount(0);
                            }
                        }
                    }
                    player.sendMessage(plugin.getMessage("fuel-station-exploded"));
                    // Respawn follows the same rules as after a collision.
                    scheduleRespawn(baseStation);
                    return;
                }
            }
        }

        // Left-clicks and physical actions end here.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) return;
        Player player = event.getPlayer();

        // With an active nozzle session, right-clicking a freecart connects it and opens the refuel menu.
        if (refuelMenu != null && refuelMenu.hasNozzleSession(player.getUniqueId())
                && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            // Looks up to 5 blocks along the player's view and only counts freecart minecarts. A
            // hit takes priority over clicking a station.
            RayTraceResult cartTrace = player.getWorld().rayTraceEntities(
                    player.getEyeLocation(), player.getEyeLocation().getDirection(), 5.0,
                    e -> e instanceof Minecart && isFreecart((Minecart) e));
            if (cartTrace != null && cartTrace.getHitEntity() instanceof Minecart) {
                event.setCancelled(true);
                refuelMenu.tryConnectCartAndOpenMenu(player, (Minecart) cartTrace.getHitEntity());
                return;
            }
        }

        if (event.getAction() == Action.RIGHT_CLICK_AIR) {
            // Model entities are found by their "fuel_station_model" scoreboard tag rather than by
            // any block.
            RayTraceResult result = player.getWorld().rayTraceEntities(
                    player.getEyeLocation(),
                    player.getEyeLocation().getDirection(),
                    5.0,
                    entity -> entity.getScoreboardTags().contains("fuel_station_model")
            );
            if (result != null && result.getHitEntity() != null) {
                event.setCancelled(true);
                if (!player.hasPermission("freecarts.fuel.use")) {
                    player.sendMessage(plugin.translateColors("&cYou don't have permission to use fuel stations!"));
                    return;
                }
                // The entity's own location, not the base block location, is passed on as the
                // station.
                Location stationLoc = result.getHitEntity().getLocation();
                refuelNearestCart(stationLoc, player);
                return;
            }
        }

        // Block interaction (version-gated)
        if (!FuelStationVersionGate.isFuelStationSupported()) return;
        // Right-clicks in the air that hit no model stop here.
        Block block = event.getClickedBlock();
        if (block == null) return;

        Location stationLoc = null;
        if (isFuelStation(block)) {
            if (fuelStations.contains(block.getLocation())) {
                stationLoc = block.getLocation();
            } else {
                // The block passed isFuelStation but is not a base, so it is treated as a hitbox
                // cell; the result can still be null.
                stationLoc = findBaseStationFromHitbox(block);
            }
        }

        if (stationLoc == null) return;
        // Interact events fire separately for each hand. Only the main-hand event is acted on, and
        // it is checked after the station lookup.
        if (event.getHand() != EquipmentSlot.HAND) return;

        // Glass Bottle → Fuel Can conversion
        if (handleBottleFill(player, stationLoc)) {
            // A handled bottle, including a refused one, cancels the event and skips refuelling.
            event.setCancelled(true);
            return;
        }

        // Without permission the event is not cancelled, so vanilla handling of the click
        // continues.
        if (!player.hasPermission("freecarts.fuel.use")) {
            player.sendMessage(plugin.translateColors("&cYou don't have permission to use fuel stations!"));
            return;
        }
        event.setCancelled(true);
        refuelNearestCart(stationLoc, player);
    }

    /**
     * Clears only the in-memory state; the fuel level stored on the cart entity is kept.
     */
    public void removeCartFuelData(UUID cartId) {
        cartFuelLevels.remove(cartId);
        autopilotFuelAccumulator.remove(cartId);
    }

    public Economy getEconomy() {
        return economy;
    }

    /**
     * Applies the same test as the private isFuelStation, for use by other handlers.
     */
    public boolean isFuelStationPublic(Block block) {
        if (block.getType() != fuelStationBlock) return false;
        return block.hasMetadata("fuel_station") || fuelStations.contains(block.getLocation());
    }

    /**
     * A read-only view, so callers see later additions and removals but cannot change the set.
     */
    public Set<Location> getFuelStations() {
        return Collections.unmodifiableSet(fuelStations);
    }

    /**
     * Returns null for stations whose hitbox filled no cells, such as the default 1x1x1.
     */
    public List<Location> getHitboxLocations(Location stationLocation) {
        return fuelStationHitboxes.get(stationLocation);
    }

    public int getMaxFuelLevel() {
        return maxFuelLevel;
    }

    public double getRefuelCost() {
        return refuelCost;
    }

    /**
     * Example: a cost of 10 and an amount of 50 give 0.2 per unit. An amount of zero or less
     * returns 0 instead of dividing.
     */
    public double getRefuelCostPerUnit() {
        if (refuelAmount <= 0) return 0;
        return refuelCost / refuelAmount;
    }

    /**
     * Keeps cache entries only for freecarts in currently loaded worlds. A cart whose chunk is
     * unloaded also loses its entry, but getCartFuelLevel reloads the level from the entity later.
     */
    public int cleanupOrphanedFuelData() {
        Set<UUID> existingCarts = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Minecart) {
                    NamespacedKey freecartKey = new NamespacedKey(plugin, "freecart");
                    if (entity.getPersistentDataContainer().has(freecartKey, VersionUtil.BOOLEAN)) {
                        existingCarts.add(entity.getUniqueId());
                    }
                }
            }
        }
        // An explicit iterator is used so entries can be removed during the walk without a
        // concurrent-modification error.
        Iterator<Map.Entry<UUID, Integer>> iterator = cartFuelLevels.entrySet().iterator();
        int removedCount = 0;
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            if (!existingCarts.contains(entry.getKey())) {
                iterator.remove();
                removedCount++;
            }
        }
        return removedCount;
    }

    /**
     * Saves before anything is cleared, so the file still gets every station with its dimensions
     * and model names.
     */
    public void cleanup() {
        if (fuelConsumptionTask != null) {
            fuelConsumptionTask.cancel();
        }
        saveFuelStations();
        for (BukkitTask task : respawnTasks.values()) {
            task.cancel();
        }
        // The keys are copied because removeHitbox removes entries from the map being walked.
        for (Location baseStation : new HashSet<>(fuelStationHitboxes.keySet())) {
            removeHitbox(baseStation);
        }
        fuelStationHitboxes.clear();
        fuelStationHitboxData.clear();
        fuelStations.clear();
        cartFuelLevels.clear();
        respawnTasks.clear();
        fuelStationModels.clear();
        stationDataBeforeRemoval.clear();
        pendingStationEntries.clear();
        autopilotFuelAccumulator.clear();
    }

    /**
     * Snapshot of a removed station's hitbox size and model, held until its respawn runs.
     */
    private static class StationData {
        int widthX, widthZ, height;
        /**
         * Recorded at removal; respawnFuelStation decides whether to spawn a model from modelName
         * alone.
         */
        boolean hadModel;
        String modelName;

        StationData(int widthX, int widthZ, int height, boolean hadModel, String modelName) {
            this.widthX = widthX;
            this.widthZ = widthZ;
            this.height = height;
            this.hadModel = hadModel;
            this.modelName = modelName;
        }
    }

    public boolean isFuelEnabled() {
        return fuelEnabled;
    }

    /**
     * Inclusive threshold below which riders see the low-fuel title.
     */
    public int getLowFuelThreshold() {
        return lowFuelThreshold;
    }
}
