package com.cysaro.freecarts;

import com.cysaro.freecarts.util.FuelStationVersionGate;
import com.cysaro.freecarts.util.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handler for fuel station decorative models using display entities.
 * Models are stored as /summon commands in text files and executed server-side.
 */
public class FuelStationModelHandler {

    private final FreeCarts plugin;
    private final File modelsFolder;
    private final java.util.Map<Location, List<UUID>> activeModels;

    public FuelStationModelHandler(FreeCarts plugin) {
        this.plugin = plugin;
        this.modelsFolder = new File(plugin.getDataFolder(), "models/fuelstation");
        this.activeModels = new java.util.HashMap<>();

        // mkdirs also creates the parent "models" folder when it is missing.
        if (!modelsFolder.exists()) {
            modelsFolder.mkdirs();
        }
    }

    /**
     * Import a model from a file containing summon commands.
     * @param fileName Name of the file (without .txt extension)
     * @return true if import was successful
     */
    public boolean importModel(String fileName) {
        // This delegates directly, so single and multi imports behave the same way.
        return importModelMulti(fileName);
    }
    /**
     * Import a model from a file containing one or more /summon commands
     * and save them as the active model.
     * @param fileName Name of the file (without .txt extension)
     * @return true if import was successful
     */
    public boolean importModelMulti(String fileName) {
        File sourceFile = new File(modelsFolder, fileName + ".txt");

        if (!sourceFile.exists()) {
            plugin.getLogger().warning("Model file not found: " + sourceFile.getAbsolutePath());
            return false;
        }

        try {
            List<String> lines = Files.readAllLines(sourceFile.toPath());
            List<String> summonCommands = new ArrayList<>();

            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                // Extract summon commands (either /summon... or summon...)
                if (line.startsWith("/summon") || line.startsWith("summon")) {
                    if (line.startsWith("/")) {
                        line = line.substring(1);
                    }
                    summonCommands.add(line);
                }
            }

            // An empty result leaves the existing active_model.txt untouched.
            if (summonCommands.isEmpty()) {
                plugin.getLogger().warning("No valid summon commands found in file");
                return false;
            }

            // Save all summon commands to active_model.txt
            File commandFile = new File(modelsFolder, "active_model.txt");
            // Each import replaces active_model.txt completely, with one command per line.
            Files.write(commandFile.toPath(), String.join("\n", summonCommands).getBytes());

            return true;

        } catch (IOException e) {
            plugin.getLogger().severe("Failed to import Fuel station model: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check if an active model exists
     * @return true if active_model.txt exists
     */
    public boolean hasActiveModel() {
        File commandFile = new File(modelsFolder, "active_model.txt");
        return commandFile.exists();
    }

    /**
     * Spawn the imported model at a location.
     * The model's summon commands are loaded from the saved file and executed.
     *
     * HOW IT WORKS:
     * 1. Parse all /summon commands from active_model.txt
     * 2. Replace the coordinates with the target location
     * 3. Add scoreboard tags for easy identification
     * 4. Execute each summon command server-side
     *
     * @param location Center location (bottom of fuel station)
     * @return true if model was spawned successfully
     */
    public boolean spawnModel(Location location) {
        // Check if fuel station is supported on this version
        if (!FuelStationVersionGate.isFuelStationSupported()) {
            plugin.getLogger().warning("Cannot spawn fuel station model on Minecraft " + VersionUtil.getVersion());
            return false;
        }

        if (!FuelStationVersionGate.isDisplayModelSupported()) {
            return false;
        }

        File commandFile = new File(modelsFolder, "active_model.txt");
        // Spawning needs active_model.txt, which is written by importModelMulti.
        return spawnModel(location, commandFile);
    }

    /**
     * Spawn a specific model from a file by name.
     * @param location Center location (bottom of fuel station)
     * @param modelName Name of the model file (without .txt extension)
     * @return true if model was spawned successfully
     */
    public boolean spawnModel(Location location, String modelName) {
        if (!FuelStationVersionGate.isFuelStationSupported()) {
            plugin.getLogger().warning("Cannot spawn fuel station model on Minecraft " + VersionUtil.getVersion());
            return false;
        }

        if (!FuelStationVersionGate.isDisplayModelSupported()) {
            return false;
        }

        File modelFile = new File(modelsFolder, modelName + ".txt");
        // The name may include subfolders, matching the names from listAvailableModels.
        return spawnModel(location, modelFile);
    }

    /**
     * Spawn a specific model from a file.
     * @param location Center location (bottom of fuel station)
     * @param modelFile File containing the model's summon commands
     * @return true if model was spawned successfully
     */
    public boolean spawnModel(Location location, File modelFile) {
        if (!FuelStationVersionGate.isFuelStationSupported()) {
            plugin.getLogger().warning("Cannot spawn fuel station model on Minecraft " + VersionUtil.getVersion());
            return false;
        }

        if (!FuelStationVersionGate.isDisplayModelSupported()) {
            return false;
        }

        if (!modelFile.exists()) {
            plugin.getLogger().warning("Model file not found: " + modelFile.getName());
            return false;
        }

        try {
            // Read all summon commands
            List<String> lines = Files.readAllLines(modelFile.toPath());
            List<String> summonCommands = new ArrayList<>();

            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                if (line.startsWith("/summon") || line.startsWith("summon")) {
                    if (line.startsWith("/")) {
                        line = line.substring(1);
                    }
                    summonCommands.add(line);
                }
            }

            if (summonCommands.isEmpty()) {
                plugin.getLogger().warning("No valid summon commands found in file");
                return false;
            }

            // Execute summon commands with modified position and tags
            List<UUID> spawnedEntities = new ArrayList<>();

            for (String summonCommand : summonCommands) {

                // The command is rebuilt around the target location, so any coordinates written in
                // the model file are discarded.
                String modifiedCommand = modifySummonCommand(summonCommand, location);

                String worldKey = getDimensionKey(location.getWorld());
                // The console sender runs commands in the overworld by default, so the summon is
                // wrapped in "execute in <dimension>" to land in the target location's world.
                String worldedCommand = "execute in " + worldKey + " run " + modifiedCommand;
                boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), worldedCommand);
                // A failed summon is logged and skipped. Success is decided afterwards only by
                // whether tagged entities are found near the location.
                if (!success) {
                    plugin.getLogger().warning("Failed to execute summon command: " +
                        summonCommand.substring(0, Math.min(50, summonCommand.length())) + "...");
                }
            }

            // Find and tag the spawned display entities
            spawnedEntities = findAndTagSpawnedEntities(location);

            if (!spawnedEntities.isEmpty()) {
                activeModels.put(location.clone(), spawnedEntities);
                return true;
            } else {
                plugin.getLogger().warning("Could not find spawned entities to tag");
                return false;
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to spawn fuel station model: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Modify a summon command to add our custom scoreboard tags.
     * The original UUID in the NBT is left untouched.
     *
     * @param command Original summon command
     * @param loc Target location
     * @return Modified command with new position and added tags
     */
    private String modifySummonCommand(String command, Location loc) {
        // Commands always need '.' as decimal separator, regardless of server locale
        String coords = String.format(Locale.ROOT, "%.2f %.2f %.2f",
            loc.getX(), loc.getY(), loc.getZ());

        // Extract entity type: summon minecraft:item_display ... -> minecraft:item_display
        Pattern entityPattern = Pattern.compile("summon\\s+(\\S+)");
        Matcher entityMatcher = entityPattern.matcher(command);

        // A command without "summon <type>" is passed through unchanged. It keeps its own position
        // and gets no tags, so the later tag search cannot find it.
        if (!entityMatcher.find()) {
            return command;
        }

        String entityType = entityMatcher.group(1);

        // Find the NBT data start in the ORIGINAL command
        int nbtStart = command.indexOf("{", command.indexOf(entityType));

        if (nbtStart == -1) {
            // No NBT data - just add minimal tags
            return String.format("summon %s %s {Tags:[\"fuel_station_model\",\"fuel_station_root\"]}",
                entityType, coords);
        }

        String nbtData = command.substring(nbtStart);

        // Add tags to the root entity's NBT
        String modifiedNbt;

        // Check if Tags already exist in the root entity's own NBT (not a passenger's)
        int rootTags = rootTagsIndex(nbtData);
        if (rootTags >= 0) {
            // Add our tags to existing Tags
            modifiedNbt = nbtData.substring(0, rootTags) + nbtData.substring(rootTags).replaceFirst(
                "Tags:\\s*\\[",
                "Tags:[\"fuel_station_model\",\"fuel_station_root\","
            );
        } else {
            // Add Tags field at the start of NBT
            modifiedNbt = nbtData.replaceFirst(
                "\\{",
                "{Tags:[\"fuel_station_model\",\"fuel_station_root\"],"
            );
        }

        // Also tag any passengers that are display entities
        modifiedNbt = addTagsToPassengers(modifiedNbt);

        return String.format("summon %s %s %s", entityType, coords, modifiedNbt);
    }

    /**
     * Position of "Tags:" directly in the outermost compound of the NBT, or -1 when it has none.
     */
    private static int rootTagsIndex(String nbt) {
        int depth = 0;
        for (int i = 0; i < nbt.length(); i++) {
            char c = nbt.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (depth == 1 && nbt.startsWith("Tags:", i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Add scoreboard tags to passenger entities in the NBT.
     * Preserves UUID to maintain entity relationships.
     *
     * @param nbt The NBT data string
     * @return Modified NBT with tags on passengers
     */
    private String addTagsToPassengers(String nbt) {
        // Look for "Passengers: [{" and add Tags to the first passenger of each list

        Pattern passengersPattern = Pattern.compile("Passengers:\\s*\\[\\s*\\{");
        Matcher matcher = passengersPattern.matcher(nbt);

        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group().replaceFirst(
                "\\{",
                "{Tags:[\"fuel_station_model\"],"
            );
            // The replacement is quoted so appendReplacement treats it as literal text and does
            // not read '$' or '\' as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Find entities that were just spawned in the world and tag them.
     * Uses the scoreboard tag to find entities near the target location.
     * ALSO: Stores persistent data for finding entities after server restart.
     *
     * @param location Target location
     * @return List of spawned entity UUIDs
     */
    private List<UUID> findAndTagSpawnedEntities(Location location) {
        List<UUID> entityIds = new ArrayList<>();
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "fuel_station_model");

        // Search for entities with our tag near the location
        Collection<Entity> nearbyEntities = location.getWorld().getNearbyEntities(
            location,
            0.5, 0.5, 0.5  // Small radius since entities should be at exact location
        );

        for (Entity entity : nearbyEntities) {
            // Any tagged entity in the box gets this location's key, including ones left from an
            // earlier spawn at the same spot.
            if (entity.getScoreboardTags().contains("fuel_station_model")) {
                // Add persistent data tag so we can find this entity after restart
                String locationKey = String.format("%s,%.0f,%.0f,%.0f",
                    location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
                entity.getPersistentDataContainer().set(key,
                    org.bukkit.persistence.PersistentDataType.STRING, locationKey);

                entityIds.add(entity.getUniqueId());
            }
        }

        return entityIds;
    }

    /**
     * Remove a spawned fuel station model.
     * Removes ALL entities with fuel_station_model tag near this location,
     * including passengers. Works even after server restart by searching
     * for persistent data tags.
     *
     * @param location Center location
     * @return true if model was removed
     */
    public boolean removeModel(Location location) {
        String locationKey = String.format("%s,%.0f,%.0f,%.0f",
            location.getWorld().getName(), location.getX(), location.getY(), location.getZ());

        // First, try to find entities by the cached list (faster)
        List<UUID> entityIds = activeModels.get(location);

        // If no cached list, search for entities with our persistent data tag
        if (entityIds == null || entityIds.isEmpty()) {
            // This falls back to the persistent key when nothing is cached, for example after a
            // restart or cleanup() has emptied the map.
            entityIds = findModelEntitiesAtLocation(locationKey);
        }

        // Search for ALL entities with our tag near the location
        Collection<Entity> nearbyEntities = location.getWorld().getNearbyEntities(location, 0.5, 0.5, 0.5);

        // Combine found entities
        java.util.Set<UUID> toRemove = new java.util.HashSet<>();
        if (entityIds != null) {
            toRemove.addAll(entityIds);
        }

        for (Entity entity : nearbyEntities) {
            if (entity.getScoreboardTags().contains("fuel_station_model")) {
                toRemove.add(entity.getUniqueId());
            }
        }

        // Remove all entities and their passengers
        int removed = 0;

        // First, collect all entities including passengers
        for (UUID entityId : new java.util.HashSet<>(toRemove)) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) {
                collectAllPassengers(entity, toRemove);
            }
        }

        // Now remove all collected entities
        for (UUID entityId : toRemove) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) {
                entity.remove();
                removed++;
            }
        }

        // The cache entry is dropped even when nothing was found, so a later call falls back to
        // the search again.
        activeModels.remove(location);
        return removed > 0;
    }

    /**
     * Recursively collect all passengers of an entity.
     *
     * @param entity The entity to collect passengers from
     * @param collection The set to add passenger UUIDs to
     */
    private void collectAllPassengers(Entity entity, java.util.Set<UUID> collection) {
        // The starting entity is added too, so each call includes the vehicle itself.
        collection.add(entity.getUniqueId());

        for (Entity passenger : entity.getPassengers()) {
            collectAllPassengers(passenger, collection);
        }
    }

    /**
     * Find fuel station model entities at a specific location using persistent data.
     * This works even after server restart.
     *
     * @param locationKey The location key string to search for
     * @return List of entity UUIDs at this location
     */
    private List<UUID> findModelEntitiesAtLocation(String locationKey) {
        List<UUID> entityIds = new ArrayList<>();
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "fuel_station_model");

        // Parse the location key to get world and coordinates
        String[] parts = locationKey.split(",");
        // The key is "world,x,y,z", or "x,y,z" for the first world. A world name that contains a
        // comma splits into more parts and gives an empty list.
        if (parts.length != 4 && parts.length != 3) {
            return entityIds;
        }

        try {
            World searchWorld;
            double x, y, z;

            if (parts.length == 4) {
                searchWorld = Bukkit.getWorld(parts[0]);
                x = Double.parseDouble(parts[1]);
                y = Double.parseDouble(parts[2]);
                z = Double.parseDouble(parts[3]);
            } else {
                searchWorld = Bukkit.getWorlds().get(0);
                x = Double.parseDouble(parts[0]);
                y = Double.parseDouble(parts[1]);
                z = Double.parseDouble(parts[2]);
            }
            if (searchWorld == null) {
                return entityIds;
            }

            Location searchLoc = new Location(searchWorld, x, y, z);

            // Search nearby entities for our persistent data tag
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Chunk chunk = searchLoc.getWorld().getChunkAt(
                        (int) (x / 16.0) + dx,
                        (int) (z / 16.0) + dz
                    );

                    for (Entity entity : chunk.getEntities()) {
                        if (entity.getPersistentDataContainer().has(key,
                            org.bukkit.persistence.PersistentDataType.STRING)) {
                            String savedLocation = entity.getPersistentDataContainer().get(key,
                                org.bukkit.persistence.PersistentDataType.STRING);

                            // Only the exact key string counts, so entities stored under another
                            // rounding or world name are ignored.
                            if (locationKey.equals(savedLocation)) {
                                entityIds.add(entity.getUniqueId());
                            }
                        }
                    }
                }
            }

        } catch (NumberFormatException e) {
            plugin.getLogger().warning("Invalid location key format: " + locationKey);
        }

        return entityIds;
    }

    /**
     * Get all available model names (without .txt extension).
     * Searches recursively in models/fuelstation and all subdirectories.
     *
     * @return List of model names (e.g., "Fuelstation", "Winter/Fuelstation_Winter")
     */
    public List<String> listAvailableModels() {
        List<String> models = new ArrayList<>();
        collectModelsRecursively(modelsFolder, "", models);
        return models;
    }

    /**
     * Recursively collect all .txt model files from a folder and its subfolders.
     *
     * @param folder The folder to scan
     * @param relativePath The relative path from the main models folder
     * @param models List to add found models to
     */
    private void collectModelsRecursively(File folder, String relativePath, List<String> models) {
        File[] files = folder.listFiles();
        // listFiles returns null for an unreadable folder or one that is not a directory, and that
        // branch is skipped.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders build names joined with '/', such as "Winter/Fuelstation_Winter".
                // These names resolve again through new File(modelsFolder, name + ".txt").
                String newRelativePath = relativePath.isEmpty() ? file.getName() : relativePath + "/" + file.getName();
                collectModelsRecursively(file, newRelativePath, models);
            } else if (file.getName().endsWith(".txt") && !file.getName().equals("active_model.txt")) {
                String modelName = file.getName().replace(".txt", "");
                String fullModelName = relativePath.isEmpty() ? modelName : relativePath + "/" + modelName;
                models.add(fullModelName);
            }
        }
    }

    /**
     * Check if a model is spawned at a location.
     *
     * @param location Location to check
     * @return true if entities with the tag exist nearby
     */
    public boolean hasModelAtLocation(Location location) {
        String locationKey = String.format("%s,%.0f,%.0f,%.0f",
            location.getWorld().getName(), location.getX(), location.getY(), location.getZ());

        // Check persistent data for entities at this location
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "fuel_station_model");

        Collection<Entity> nearbyEntities = location.getWorld().getNearbyEntities(location, 0.5, 0.5, 0.5);

        for (Entity entity : nearbyEntities) {
            // Only the persistent key counts here. An entity with just the scoreboard tag, and no
            // key from findAndTagSpawnedEntities, is not reported.
            if (entity.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                String savedLocation = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
                if (locationKey.equals(savedLocation)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the currently active model name by comparing active_model.txt with available models.
     *
     * @return Model name or "custom" if it doesn't match any known model, null if no active model
     */
    public String getActiveModelName() {
        File activeFile = new File(modelsFolder, "active_model.txt");
        if (!activeFile.exists()) {
            return null;
        }

        try {
            String activeCommand = new String(Files.readAllBytes(activeFile.toPath())).trim();

            // Normalize active command for comparison
            List<String> activeLines = normalizeCommandLines(activeCommand);

            // Compare with each available model
            for (String modelName : listAvailableModels()) {
                File modelFile = new File(modelsFolder, modelName + ".txt");
                String modelCommand = new String(Files.readAllBytes(modelFile.toPath())).trim();
                List<String> modelLines = normalizeCommandLines(modelCommand);

                // The first model in listing order whose normalized lines are equal wins.
                if (activeLines.equals(modelLines)) {
                    return modelName;
                }
            }

            return "custom";
        } catch (IOException e) {
            return "custom";
        }
    }

    /**
     * Normalize command lines for comparison (trim whitespace, drop comments, remove leading slashes)
     */
    private List<String> normalizeCommandLines(String command) {
        List<String> normalized = new ArrayList<>();
        for (String line : command.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                if (line.startsWith("/")) {
                    line = line.substring(1);
                }
                normalized.add(line);
            }
        }
        return normalized;
    }

    /**
     * Get the hitbox dimensions for a model by reading its metadata file.
     *
     * @param modelName The model name (without .txt extension)
     * @return Array with [widthX, widthZ, height] or null if no metadata found
     */
    public int[] getModelHitbox(String modelName) {
        File metadataFile = new File(modelsFolder, modelName + ".meta");
        if (!metadataFile.exists()) {
            return null;
        }

        try {
            List<String> lines = Files.readAllLines(metadataFile.toPath());
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("hitbox:")) {
                    // "hitbox:" is 7 characters long. For example, "hitbox: 3, 2, 4" gives {3, 2,
                    // 4}.
                    String hitboxStr = line.substring(7).trim();
                    String[] parts = hitboxStr.split(",");
                    // Lines without exactly three parts are skipped. A number that fails to parse
                    // ends the whole read, and null is returned.
                    if (parts.length == 3) {
                        int widthX = Integer.parseInt(parts[0].trim());
                        int widthZ = Integer.parseInt(parts[1].trim());
                        int height = Integer.parseInt(parts[2].trim());
                        return new int[]{widthX, widthZ, height};
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read metadata for model " + modelName + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Get the display name from a model's metadata file.
     *
     * @param modelName The model name (relative path without .txt extension, e.g., "Fuelstation" or "Winter/Station_Winter")
     * @return Display name or the model name itself if no metadata found
     */
    public String getModelDisplayName(String modelName) {
        File metadataFile = new File(modelsFolder, modelName + ".meta");
        if (!metadataFile.exists()) {
            // Return just the file name without the folder path for display
            return modelName.contains("/") ? modelName.substring(modelName.lastIndexOf("/") + 1) : modelName;
        }

        try {
            List<String> lines = Files.readAllLines(metadataFile.toPath());
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("name:")) {
                    // "name:" is 5 characters long, and the first name line wins.
                    return line.substring(5).trim();
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read metadata for model " + modelName + ": " + e.getMessage());
        }

        // Return just the file name without the folder path for display
        return modelName.contains("/") ? modelName.substring(modelName.lastIndexOf("/") + 1) : modelName;
    }

    /**
     * Get the models folder path.
     */
    public File getModelsFolder() {
        return modelsFolder;
    }

    /**
     * Manual cleanup method to remove all fuel station model entities.
     * Useful when entities become corrupted or stuck.
     */
    public void cleanupAllModels() {
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "fuel_station_model");
        int removed = 0;

        for (World world : Bukkit.getWorlds()) {
            // Only entities in loaded chunks are visited here. An entity matching either the
            // persistent key or the scoreboard tag is removed.
            for (Entity entity : world.getEntities()) {
                // Remove by tag or persistent data
                if (entity.getPersistentDataContainer().has(key, PersistentDataType.STRING) ||
                    entity.getScoreboardTags().contains("fuel_station_model")) {
                    entity.remove();
                    removed++;
                }
            }
        }

        if (removed > 0) {
            plugin.getLogger().info("Manually cleaned up " + removed + " fuel station model entities");
        }

        // The cache is emptied even for worlds where nothing was found.
        activeModels.clear();
    }

    /**
     * Get the correct dimension key for Minecraft commands.
     * Converts bukkit world environments to Minecraft dimension keys.
     */
    private String getDimensionKey(World world) {
        // The first loaded world is taken as the main world. With main world "world",
        // "world_nether" maps to minecraft:the_nether and "world_the_end" maps to
        // minecraft:the_end.
        String mainWorldName = Bukkit.getWorlds().get(0).getName();
        String worldName = world.getName();

        switch (world.getEnvironment()) {
            case NORMAL:
                // Check if this is the main world or a different overworld
                if (worldName.equals(mainWorldName)) {
                    return "minecraft:overworld";
                }
                break;
            case NETHER:
                if (worldName.equals(mainWorldName + "_nether")) {
                    return "minecraft:the_nether";
                }
                break;
            case THE_END:
                if (worldName.equals(mainWorldName + "_the_end")) {
                    return "minecraft:the_end";
                }
                break;
            default:
                break;
        }

        // For custom worlds, use the world name with minecraft namespace, lower-cased as the
        // server registers it
        return "minecraft:" + worldName.toLowerCase(Locale.ROOT);
    }

    /**
     * Cleanup handler - does NOT remove entities on disable.
     */
    public void cleanup() {
        // Clear the tracking map but do NOT remove entities
        activeModels.clear();
    }
}
