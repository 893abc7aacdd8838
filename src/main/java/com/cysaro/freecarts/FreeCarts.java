/*
 * Bukkit plugin entry point that creates every handler, links them to each other, registers them
 * as listeners, and cleans them up on shutdown. PacketEvents is built and loaded in onLoad,
 * initialized in onEnable and terminated in onDisable. onEnable connects the database before any
 * handler exists, then builds the handlers in an order where each constructor or setter gets
 * handlers made before it. After that it schedules delayed startup tasks, binds the freecart
 * command, starts bStats and, if configured, the update checker. Other code then reaches the
 * handlers through the getters here and builds localized, colored messages through the getMessage
 * overloads.
 */
package com.cysaro.freecarts;

import com.github.retrooper.packetevents.PacketEvents;
import com.cysaro.freecarts.autopilot.AutopilotHandler;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import com.cysaro.freecarts.commands.CommandHandler;
import com.cysaro.freecarts.commands.TabCompleteHandler;
import com.cysaro.freecarts.packetevents.CartPacketListener;
import com.cysaro.freecarts.util.FreecartCraftingBlocker;
import com.cysaro.freecarts.util.FuelStationVersionGate;
import com.cysaro.freecarts.util.UpdateChecker;
import com.cysaro.freecarts.util.VersionUtil;

import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.plugin.java.JavaPlugin;

public class FreeCarts extends JavaPlugin {
    /**
     * Every handler field stays null until onEnable assigns it, which is why onDisable null-checks
     * each one before calling cleanup.
     */
    private CartHandler cartHandler;
    private FuelHandler fuelHandler;
    private FuelCanHandler fuelCanHandler;
    private OwnershipHandler ownershipHandler;
    private CartCustomizerHandler customizerHandler;
    private FuelStationModelHandler modelHandler;
    private CartGUIHandler guiHandler;
    private CartHealthHandler healthHandler;
    private LanguageManager languageManager;
    private CartUpgradeHandler upgradeHandler;
    private CartPacketListener packetListener;
    private CartLoreHandler loreHandler;
    private GarageHandler garageHandler;
    private DatabaseManager databaseManager;
    private DataMigrationHandler migrationHandler;
    private CartModelHandler cartModelHandler;
    private PaintOwnershipHandler paintOwnershipHandler;
    private FuelStationBedrockHandler fuelStationBedrockHandler;
    private ActionBarHandler actionBarHandler;
    private FuelStationRefuelMenu refuelMenu;
    private AutopilotHandler autopilotHandler;
    private AutoGarageHandler autoGarageHandler;
    /**
     * Assigned only when update-checker.enabled is true, so it can stay null for the whole
     * session.
     */
    private UpdateChecker updateChecker;
    private Metrics metrics;
    // Transient per-player state for the fuel station refuel menu
    private final Map<UUID, FuelStationRefuelMenu.MenuMeta> refuelMenuMeta = new HashMap<>();

    /**
     * Returns the live map itself, so every caller reads and changes the same per-player menu
     * entries.
     */
    public Map<UUID, FuelStationRefuelMenu.MenuMeta> getRefuelMenuMeta() { return refuelMenuMeta; }

    /**
     * Returns the same object as getLanguageManager.
     */
    public LanguageManager getLang() {
        return languageManager;
    }

    @Override
    public void onLoad() {
        // Initialize PacketEvents API
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        // Building and loading the API here gives onEnable an API instance that only needs init,
        // and gives onDisable one that can be terminated.
        PacketEvents.getAPI().load();
    }

    @Override
    public void onEnable() {
        // Save default config FIRST (before anything else needs it)
        saveDefaultConfig();
        
        // Initialize language manager
        languageManager = new LanguageManager(this);
        
        // Initialize database manager BEFORE anything else
        databaseManager = new DatabaseManager(this);
        
        // Connect to database if enabled in config
        // This MUST happen before any other handlers that might need data!
        if (databaseManager.isConfigEnabled()) {
            // Runs only when the config enables the database. When it is off, neither connect nor
            // the garage level migration runs, and the handlers below still get the same
            // DatabaseManager.
            databaseManager.connect();
            
            // Migrate garage data to levels if needed
            databaseManager.migrateGarageLevel();
        }
        
        // Initialize PacketEvents
        PacketEvents.getAPI().init();
        
        // Log version info
        VersionUtil.logVersionInfo(this);

        // Fuel station version support notice
        FuelStationVersionGate.logFuelStationSupport(this);
        
        // Initialize handlers in dependency order
        cartHandler = new CartHandler(this);
        // Created and registered first because the packet listener and FuelHandler both take it in
        // their constructors.
        getServer().getPluginManager().registerEvents(cartHandler, this);

        // Initialize cart model handler BEFORE packet listener
        cartModelHandler = new CartModelHandler(this);

        // Initialize packet listener AFTER cart handler (dependency)
        packetListener = new CartPacketListener(cartHandler, this);
        // Registered with PacketEvents' own event manager, not the Bukkit plugin manager.
        // onDisable unregisters it from there.
        PacketEvents.getAPI().getEventManager().registerListener(packetListener);
        
        fuelHandler = new FuelHandler(this, cartHandler);
        getServer().getPluginManager().registerEvents(fuelHandler, this);
        // FuelHandler takes cartHandler in its constructor, so the link back to FuelHandler can
        // only be set once it exists.
        cartHandler.setFuelHandler(fuelHandler);
        
        ownershipHandler = new OwnershipHandler(this);
        cartHandler.setOwnershipHandler(ownershipHandler);
        
        // Reads the economy from FuelHandler, so FuelHandler must already exist. setFuelCanHandler
        // then gives FuelHandler the link back.
        fuelCanHandler = new FuelCanHandler(this, fuelHandler, fuelHandler.getEconomy());
        getServer().getPluginManager().registerEvents(fuelCanHandler, this);
        fuelHandler.setFuelCanHandler(fuelCanHandler);
        
        customizerHandler = new CartCustomizerHandler(this, ownershipHandler);
        getServer().getPluginManager().registerEvents(customizerHandler, this);
        
        loreHandler = new CartLoreHandler(this);
        getServer().getPluginManager().registerEvents(loreHandler, this);
        
        // Takes five handlers, so all of them must be built above this line.
        guiHandler = new CartGUIHandler(this, ownershipHandler, fuelHandler, fuelCanHandler, customizerHandler, loreHandler);
        getServer().getPluginManager().registerEvents(guiHandler, this);
        
        healthHandler = new CartHealthHandler(this);
        getServer().getPluginManager().registerEvents(healthHandler, this);
        
        upgradeHandler = new CartUpgradeHandler(this, fuelHandler.getEconomy());
        getServer().getPluginManager().registerEvents(upgradeHandler, this);
        
        // Gets the database manager whether or not a connection was made above.
        garageHandler = new GarageHandler(this, fuelHandler.getEconomy(), databaseManager);
        getServer().getPluginManager().registerEvents(garageHandler, this);
        
        migrationHandler = new DataMigrationHandler(this, databaseManager);
        
        modelHandler = new FuelStationModelHandler(this);
        fuelHandler.setModelHandler(modelHandler);

        // Initialize Bedrock fuel station handler
        fuelStationBedrockHandler = new FuelStationBedrockHandler(this, fuelHandler);
        fuelHandler.setBedrockHandler(fuelStationBedrockHandler);
        getServer().getPluginManager().registerEvents(fuelStationBedrockHandler, this);
        // Waits 40 ticks, which is two seconds at 20 ticks per second, before the first full
        // refresh.
        Bukkit.getScheduler().runTaskLater(this, () -> fuelStationBedrockHandler.refreshAll(), 40L);

        // Initialize the fuel station refuel menu
        refuelMenu = new FuelStationRefuelMenu(this, fuelHandler);
        fuelHandler.setRefuelMenu(refuelMenu);
        getServer().getPluginManager().registerEvents(refuelMenu, this);

        // Paint ownership
        paintOwnershipHandler = new PaintOwnershipHandler(this, fuelHandler.getEconomy(), databaseManager);
        getServer().getPluginManager().registerEvents(paintOwnershipHandler, this);

        // Block vanilla crafting of FreeCart items
        getServer().getPluginManager().registerEvents(new FreecartCraftingBlocker(this), this);

        // Action bar HUD stats (fuel, health, nitro)
        actionBarHandler = new ActionBarHandler(this);
        // The three stats read from the fuel, health and upgrade handlers, so those must exist.
        // The stats are registered before the render task starts.
        actionBarHandler.registerStat(new ActionBarHandler.FuelStat(fuelHandler));
        actionBarHandler.registerStat(new ActionBarHandler.HealthStat(healthHandler));
        actionBarHandler.registerStat(new ActionBarHandler.NitroStat(upgradeHandler, this));
        actionBarHandler.startRenderTask();
        getServer().getPluginManager().registerEvents(actionBarHandler, this);

        // Autopilot / auto-garage
        autopilotHandler = new AutopilotHandler(this);
        getServer().getPluginManager().registerEvents(autopilotHandler, this);
        autoGarageHandler = new AutoGarageHandler(this);
        getServer().getPluginManager().registerEvents(autoGarageHandler, this);
        
        // Display storage info
        if (databaseManager.isEnabled()) {
            getLogger().info("Using SQL storage!");
        } else {
            getLogger().info("Using local YAML storage.");
        }

        // Automatically copy default fuel station models to data folder if they don't exist
        copyDefaultModels();
        
        // Clean up old delivery chests from previous server session
        Bukkit.getScheduler().runTaskLater(this, () -> {
            fuelCanHandler.cleanupAllDeliveryChests();
        }, 20L);  // Wait 1 second after startup
        
        // Register command handler
        CommandHandler commandHandler = new CommandHandler(this);
        // requireNonNull throws right away if the plugin description does not declare freecart,
        // and onEnable stops there.
        Objects.requireNonNull(getCommand("freecart")).setExecutor(commandHandler);
        Objects.requireNonNull(getCommand("freecart")).setTabCompleter(new TabCompleteHandler(this));
        
        // Initialize bStats Metrics
        initMetrics();
        
        getLogger().info("FreeCarts enabled!");

        // The checker is on when the key is missing. Its first check runs 40 ticks after enable,
        // through the checker's own checkAsync.
        if (getConfig().getBoolean("update-checker.enabled", true)) {
            updateChecker = new UpdateChecker(this);
            getServer().getPluginManager().registerEvents(updateChecker, this);
            Bukkit.getScheduler().runTaskLater(this, updateChecker::checkAsync, 40L);
        }
    }
    
    /**
     * Each handler is null-checked because onEnable may have stopped before creating it.
     */
    @Override
    public void onDisable() {
        // Clean up all handlers before shutdown
        if (cartHandler != null) {
            cartHandler.cleanup();
        }
        
        if (fuelHandler != null) {
            fuelHandler.cleanup();
        }
        
        if (fuelCanHandler != null) {
            fuelCanHandler.cleanup();
        }
        
        if (ownershipHandler != null) {
            ownershipHandler.cleanup();
        }
        
        if (customizerHandler != null) {
            customizerHandler.cleanup();
        }
        
        if (modelHandler != null) {
            modelHandler.cleanup();
        }
        
        if (guiHandler != null) {
            guiHandler.cleanup();
        }
        
        if (healthHandler != null) {
            healthHandler.cleanup();
        }
        
        if (upgradeHandler != null) {
            upgradeHandler.cleanup();
        }
        
        if (garageHandler != null) {
            garageHandler.cleanup();
        }
        
        // Disconnect from database
        if (databaseManager != null) {
            databaseManager.disconnect();
        }
        
        if (cartModelHandler != null) {
            cartModelHandler.cleanup();
        }
        if (loreHandler != null) {
            loreHandler.cleanup();
        }
        if (paintOwnershipHandler != null) {
            paintOwnershipHandler.cleanup();
        }
        if (fuelStationBedrockHandler != null) {
            // This handler has no cleanup call here; only the reference is cleared, so
            // getFuelStationBedrockHandler returns null after disable.
            fuelStationBedrockHandler = null;   // listeners torn down on plugin disable
        }
        if (actionBarHandler != null) actionBarHandler.cleanup();
        if (autopilotHandler != null) autopilotHandler.cleanup();
        if (autoGarageHandler != null) autoGarageHandler.cleanup();

        // Unregister PacketEvents listener and terminate API
        if (PacketEvents.getAPI().isInitialized()) {
            PacketEvents.getAPI().getEventManager().unregisterListener(packetListener);
            PacketEvents.getAPI().terminate();
        }
        
        getLogger().info("FreeCarts disabled!");
    }
    
    /**
     * The chart suppliers are lambdas that bStats calls later, so they read languageManager and
     * fuelHandler as they are at each collection, not as they were when registered.
     */
    private void initMetrics() {
        // bStats plugin ID for FreeCarts
        int pluginId = 27830;
        metrics = new Metrics(this, pluginId);
        
        // Add custom chart for current language
        metrics.addCustomChart(new SimplePie("language", () -> languageManager.getCurrentLanguage()));
        
        // Add custom chart for economy plugin
        metrics.addCustomChart(new SimplePie("economy", () -> fuelHandler.getEconomy() != null ? "Vault Enabled" : "No Economy"));
        
        // Add custom chart for total carts
        metrics.addCustomChart(new SingleLineChart("total_carts", () -> {
            // Scans the entities of every loaded world and counts only minecarts whose persistent
            // data holds the "freecart" key in this plugin's namespace, stored as
            // VersionUtil.BOOLEAN.
            int count = 0;
            for (World world : Bukkit.getWorlds()) {
                for (Entity entity : world.getEntities()) {
                    if (entity instanceof Minecart) {
                        NamespacedKey key = new NamespacedKey(this, "freecart");
                        if (entity.getPersistentDataContainer().has(key, VersionUtil.BOOLEAN)) {
                            count++;
                        }
                    }
                }
            }
            return count;
        }));
    }
    
    /**
     * Helper method to translate color codes
     */
    public String translateColors(String message) {
        // Converts '&' codes into Bukkit's color codes, e.g. "&aReady" becomes "Ready" in green.
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    /**
     * Get a translated message from language file and translate color codes
     */
    public String getMessage(String key) {
        // Looks the key up in the current language first, then applies color codes to the result.
        return translateColors(languageManager.getMessage(key));
    }
    
    /**
     * Get a translated message with placeholder replacements and translate color codes
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        return translateColors(languageManager.getMessage(key, placeholders));
    }
    
    /**
     * Get a translated message with a single placeholder replacement and translate color codes
     */
    public String getMessage(String key, String placeholder, String value) {
        return translateColors(languageManager.getMessage(key, placeholder, value));
    }
    
    /**
     * Get a translated message with two placeholder replacements and translate color codes
     */
    public String getMessage(String key, String placeholder1, String value1, String placeholder2, String value2) {
        // Placeholders go into a HashMap, so if both names are the same the second value wins,
        // e.g. two "amount" placeholders leave only value2.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put(placeholder1, value1);
        placeholders.put(placeholder2, value2);
        return getMessage(key, placeholders);
    }
    
    /**
     * Get a translated message with three placeholder replacements and translate color codes
     */
    public String getMessage(String key, String p1, String v1, String p2, String v2, String p3, String v3) {
        // Same pattern with three pairs; a repeated placeholder name keeps the value put last.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put(p1, v1);
        placeholders.put(p2, v2);
        placeholders.put(p3, v3);
        return getMessage(key, placeholders);
    }
    
    /**
     * This getter and the other handler getters return null before onEnable has assigned the
     * field.
     */
    public CartHandler getCartHandler() {
        return cartHandler;
    }
    
    public FuelHandler getFuelHandler() {
        return fuelHandler;
    }
    
    public FuelCanHandler getFuelCanHandler() {
        return fuelCanHandler;
    }
    
    public OwnershipHandler getOwnershipHandler() {
        return ownershipHandler;
    }
    
    public CartCustomizerHandler getCartCustomizerHandler() {
        return customizerHandler;
    }
    
    public CartGUIHandler getCartGUIHandler() {
        return guiHandler;
    }
    
    public CartHealthHandler getHealthHandler() {
        return healthHandler;
    }
    
    public CartUpgradeHandler getUpgradeHandler() {
        return upgradeHandler;
    }
    
    public GarageHandler getGarageHandler() {
        return garageHandler;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public DataMigrationHandler getMigrationHandler() {
        return migrationHandler;
    }
    
    public FuelStationModelHandler getFuelStationModelHandler() {
        return modelHandler;
    }
    
    public CartModelHandler getCartModelHandler() {
        return cartModelHandler;
    }
    
    public CartLoreHandler getCartLoreHandler() {
        return loreHandler;
    }
    
    public PaintOwnershipHandler getPaintOwnershipHandler() {
        return paintOwnershipHandler;
    }

    public ActionBarHandler getActionBarHandler() { return actionBarHandler; }

    public FuelStationBedrockHandler getFuelStationBedrockHandler() { return fuelStationBedrockHandler; }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Returns null when update-checker.enabled is false.
     */
    public UpdateChecker getUpdateChecker() { return updateChecker; }

    public FuelStationRefuelMenu getRefuelMenu() { return refuelMenu; }

    public AutopilotHandler getAutopilotHandler() { return autopilotHandler; }

    public AutoGarageHandler getAutoGarageHandler() { return autoGarageHandler; }

    /**
     * Automatically copy default fuel station models from plugin JAR to data folder
     */
    private void copyDefaultModels() {
        // mkdirs also creates the parent models/fuelstation folder, so the README copy below has a
        // folder to write into.
        File modelsFolder = new File(getDataFolder(), "models/fuelstation/default");
        if (!modelsFolder.exists()) {
            modelsFolder.mkdirs();
        }
        
        // List of default model files to copy
        String[] defaultModels = {
            "twin_pump(towards-x).txt",
            "twin_pump(towards-z).txt",
            "gas_pump(towards-x).txt",
            "gas_pump(towards-z).txt"
        };
        
        // Copy TXT model files
        for (String modelName : defaultModels) {
            // Resources are looked up in the jar under the same relative path they are given in
            // the data folder.
            File targetFile = new File(modelsFolder, modelName);
            copyResource("models/fuelstation/default/" + modelName, targetFile);
        }
        
        // Copy corresponding .meta files
        String[] defaultMeta = {
            "twin_pump(towards-x).meta",
            "twin_pump(towards-z).meta",
            "gas_pump(towards-x).meta",
            "gas_pump(towards-z).meta"
        };
        
        for (String metaName : defaultMeta) {
            File targetFile = new File(modelsFolder, metaName);
            copyResource("models/fuelstation/default/" + metaName, targetFile);
        }
        
        // Copy README to help users understand how to use the models
        File readmeFolder = new File(getDataFolder(), "models/fuelstation/");
        // The README goes one level up, next to the default folder rather than inside it.
        copyResource("models/fuelstation/README.md", new File(readmeFolder, "README.md"));
    }
    
    /**
     * Copy a resource from the plugin JAR to the data folder
     */
    private void copyResource(String resourcePath, File destination) {
        // Existing files are never overwritten, so edited models survive restarts. Files.copy
        // would also throw if the target already existed.
        if (destination.exists()) {
            // File already exists, don't overwrite
            return;
        }
        
        try {
            InputStream in = getResource(resourcePath);
            // A resource missing from the jar is skipped without a warning.
            if (in != null) {
                Files.copy(in, destination.toPath());
                in.close();
            }
        } catch (Exception e) {
            // A failed copy is only logged, so onEnable carries on with the other models.
            getLogger().warning("Failed to copy resource " + resourcePath + ": " + e.getMessage());
        }
    }
}
