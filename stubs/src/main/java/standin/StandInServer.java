// Stand-in host: in-memory implementation of the Bukkit server (org.bukkit.Server): worlds, players, plug-ins, commands.
package standin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import net.milkbowl.vault.economy.Economy;
import standin.entity.StandInPlayer;
import standin.extra.StandInEconomy;
import standin.extra.StandInMapView;
import standin.inventory.StandInInventory;
import standin.world.StandInWorld;

public class StandInServer implements Server {
    private static volatile StandInServer instance;

    private final File serverDir;
    private final Logger logger = new StandInLogger(null);
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInPluginManager pluginManager = new StandInPluginManager(logger);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInConsoleSender console = new StandInConsoleSender();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, StandInOfflinePlayer> known = new LinkedHashMap<>();
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<Integer, MapView> maps = new LinkedHashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final StandInEconomy economy = new StandInEconomy();

    /** Receives every message a player is sent (the launcher prints them). */
    public volatile BiConsumer<Player, String> playerEcho;

    private StandInServer(File serverDir) {
        this.serverDir = serverDir;
    }

    /** Creates the server in serverDir with the default world "world" and a "Vault" entry providing the economy. */
    public static StandInServer start(File serverDir) {
        // The plug-in runs unshaded here, so bStats must not insist on a relocated package.
        System.setProperty("bstats.relocatecheck", "false");
        StandInServer server = new StandInServer(serverDir);
        instance = server;
        Bukkit.setServer(server);
        server.addWorld(new StandInWorld(server, "world"));
        // Vault here is an empty plug-in that only owns the Economy service backed by this host's
        // in-memory balances; the real Vault plug-in keeps no balances of its own.
        JavaPlugin vault = new JavaPlugin() { };
        vault.init(server, new PluginDescriptionFile("Vault", "1.7.3", "net.milkbowl.vault.Vault"),
                new File(serverDir, "plugins/Vault"), null, StandInServer.class.getClassLoader());
        server.pluginManager.addPlugin(vault);
        vault.setEnabled(true);
        server.servicesManager.register(Economy.class, server.economy, vault, ServicePriority.Normal);
        return server;
    }

    public static StandInServer get() {
        return instance;
    }

    // ---- plug-ins ----

    /** Reads plugin.yml through loader, creates the main class, registers its commands and permissions, calls onLoad. */
    public Plugin loadPlugin(File source, ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml found for " + source);
        }
        try {
            PluginDescriptionFile description;
            try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(reader);
            }
            Class<?> main = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(serverDir, "plugins/" + description.getName()), source, loader);
            pluginManager.addPlugin(plugin);
            registerCommands(plugin);
            synchronized (loaded) {
                loaded.add(plugin);
            }
            plugin.getLogger().info("Loading " + description.getFullName());
            plugin.onLoad();
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Could not load plugin from " + source, e);
        }
    }

    private synchronized void registerCommands(JavaPlugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> props = entry.getValue();
            Object description = props.get("description");
            Object usage = props.get("usage");
            // Only description and usage are read from plugin.yml; Bukkit also registers the
            // aliases and applies the permission entries, which are not set here.
            PluginCommand command = new PluginCommand(entry.getKey(), description == null ? "" : description.toString(),
                    usage == null ? null : usage.toString(), plugin);
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            commands.putIfAbsent(name, command);
            commands.put(prefix + name, command);
        }
    }

    public void enablePlugins() {
        // Bukkit orders plug-ins by their depend, softdepend and loadbefore entries and refuses
        // ones with missing dependencies; here they enable in the order loadPlugin was called,
        // with no dependency check.
        for (JavaPlugin plugin : loadedPlugins()) {
            if (!plugin.isEnabled()) {
                plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
                try {
                    plugin.setEnabled(true);
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
                }
            }
        }
    }

    /** Disables the loaded plug-ins in reverse order and drops their tasks, handlers and services. */
    public void disablePlugins() {
        List<JavaPlugin> plugins = loadedPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            if (plugin.isEnabled()) {
                plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
                try {
                    plugin.setEnabled(false);
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
                }
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterEvents(plugin);
            servicesManager.unregisterAll(plugin);
        }
    }

    private List<JavaPlugin> loadedPlugins() {
        synchronized (loaded) {
            return new ArrayList<>(loaded);
        }
    }

    public boolean permissionDefault(String node, boolean op) {
        return pluginManager.permissionDefault(node, op);
    }

    // ---- players ----

    /** A player joins the default world (fires PlayerJoinEvent); a name that joined before keeps its UUID. */
    public StandInPlayer join(String name, boolean op, boolean bedrockPlayer) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player;
        synchronized (this) {
            if (online.containsKey(id)) {
                // A real server ends the old session when a name joins twice; here the player
                // already online is returned and no event fires.
                return (StandInPlayer) online.get(id);
            }
            StandInWorld world = (StandInWorld) worlds.get(0);
            player = new StandInPlayer(world, name, id);
            player.setOp(op);
            if (bedrockPlayer) {
                bedrock.add(id);
            } else {
                bedrock.remove(id);
            }
            online.put(id, player);
            known.put(id, new StandInOfflinePlayer(id, name, true));
            world.addEntity(player);
        }
        logger.info(name + " joined the game");
        // A real server first fires pre-login and login events, which can refuse the player, and
        // it broadcasts the join message; here only PlayerJoinEvent fires, and its message is not
        // shown.
        pluginManager.callEvent(new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game"));
        return player;
    }

    /** The player leaves (fires PlayerQuitEvent) and is removed from its world; it stays known offline. */
    public void quit(Player p) {
        synchronized (this) {
            if (!online.containsKey(p.getUniqueId())) {
                return;
            }
        }
        // A real server also broadcasts the quit message; here the event's message is never shown.
        pluginManager.callEvent(new PlayerQuitEvent(p, "\u00a7e" + p.getName() + " left the game"));
        synchronized (this) {
            online.remove(p.getUniqueId());
        }
        if (p.getWorld() instanceof StandInWorld) {
            ((StandInWorld) p.getWorld()).removeEntity(p);
        }
        logger.info(p.getName() + " left the game");
    }

    public boolean isBedrock(UUID id) {
        return bedrock.contains(id);
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    public synchronized Player getPlayerExact(String name) {
        for (Player p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** Exact name, else the online player whose name starts with the given text most closely. */
    @Override
    public synchronized Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Player p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        if (online.containsKey(id)) {
            return online.get(id);
        }
        StandInOfflinePlayer player = known.get(id);
        return player != null ? player : new StandInOfflinePlayer(id, null, false);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (StandInOfflinePlayer p : known.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return new StandInOfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                name, false);
    }

    // ---- worlds, entities, clock ----

    public void addWorld(World w) {
        worlds.add(w);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) {
            // Names match case-sensitively here; Bukkit servers look worlds up by name regardless
            // of case.
            if (w.getName().equals(name)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (World w : worlds) {
            for (Entity e : w.getEntities()) {
                if (e.getUniqueId().equals(uuid)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Advances the clock one tick: due sync tasks, then every world's tick. */
    public void tick() {
        scheduler.tick();
        for (World w : worlds) {
            if (w instanceof StandInWorld) {
                ((StandInWorld) w).tick();
            }
        }
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    public StandInEconomy economy() {
        return economy;
    }

    // ---- commands ----

    @Override
    public synchronized PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs a plug-in command (name, optional "plugin:" prefix), or the vanilla summon /
     * execute in (StandInSummon); unknown commands tell the sender so.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null && StandInSummon.handles(label)) {
            return StandInSummon.run(this, sender, line);
        }
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    // ---- inventories, maps ----

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public synchronized MapView createMap(World world) {
        MapView view = new StandInMapView(maps.size(), world);
        maps.put(view.getId(), view);
        return view;
    }

    @Override
    public synchronized MapView getMap(int id) {
        return maps.get(id);
    }

    // ---- server facts ----

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        // This is a fixed string here; a real server reports the build it is running.
        return "1.21.4-R0.1-SNAPSHOT (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // This is always false here; a real server returns its online-mode setting.
        return false;
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }
}
