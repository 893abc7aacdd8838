package com.cysaro.freecarts;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Assertions;

import standin.StandInServer;
import standin.entity.StandInPlayer;
import standin.extra.StandInPackets;

/**
 * JUnit helper: starts the stand-in host in a fresh folder with the plug-in from target/classes,
 * loaded through the test class loader so tests can reach the plug-in's objects.
 */
public final class TestHost implements AutoCloseable {

    public final File dir;
    public final StandInServer server;
    public final FreeCarts plugin;
    /** Every message the plug-in logs, from its loading on. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private TestHost(File dir, Object... settings) {
        this.dir = dir;
        this.server = StandInServer.start(dir);
        this.plugin = (FreeCarts) server.loadPlugin(new File("target/classes"), TestHost.class.getClassLoader());
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // Tests stay off the network: bStats is switched off as a server owner would, and the
        // update check only runs where a test points it at its own server.
        plugin.saveDefaultConfig();
        File bstats = new File(dir, "plugins/bStats/config.yml");
        if (!bstats.exists()) {
            YamlConfiguration off = new YamlConfiguration();
            off.set("enabled", false);
            try {
                off.save(bstats);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            plugin.getConfig().set("update-checker.enabled", false);
        }
        // Settings given as path/value pairs are saved into config.yml before the plug-in enables.
        for (int i = 0; i < settings.length; i += 2) {
            plugin.getConfig().set((String) settings[i], settings[i + 1]);
        }
        plugin.saveConfig();
        server.enablePlugins();
    }

    public static TestHost start(Object... settings) throws IOException {
        return new TestHost(Files.createTempDirectory("freecarts").toFile(), settings);
    }

    /** Starts a new host on the same folder (the saved data stays). */
    public TestHost restart() {
        close();
        return new TestHost(dir);
    }

    public StandInPlayer join(String name, boolean op) {
        return server.join(name, op, false);
    }

    public void run(StandInPlayer player, String commandLine) {
        player.performCommand(commandLine);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** The plug-in's text for a key with the placeholders given as name/value pairs, as a player sees it. */
    public String text(String key, String... pairs) {
        String text = plugin.getLanguageManager().getMessage(key);
        for (int i = 0; i < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return plugin.translateColors(text);
    }

    public static String last(StandInPlayer player) {
        List<String> received = player.received;
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    public static long seen(StandInPlayer player, String line) {
        return player.received.stream().filter(line::equals).count();
    }

    /** The YAML file the garage keeps the player's data in. */
    public File garageFile(StandInPlayer player) {
        return new File(plugin.getDataFolder(), "garage/playerdata/" + player.getUniqueId() + ".yml");
    }

    /** Types a command: as in the game, the chat line closes an open window first. */
    public void type(StandInPlayer player, String line) {
        player.closeInventory();
        run(player, line);
    }

    /** Sends PLAYER_INPUT with the keys held and runs one tick. */
    public void input(StandInPlayer player, boolean forward, boolean backward, boolean left, boolean right,
            boolean jump, boolean shift) {
        StandInPackets.playerInput(player, forward, backward, left, right, jump, shift);
        tick(1);
    }

    public NamespacedKey key(String name) {
        return new NamespacedKey(plugin, name);
    }

    /** The minecarts in the first world. */
    public List<Minecart> carts() {
        return List.copyOf(server.getWorlds().get(0).getEntitiesByClass(Minecart.class));
    }

    /** The player spawns a freecart with /freecart spawn (two blocks ahead); returns the new cart. */
    public Minecart spawnCart(StandInPlayer player) {
        List<Minecart> before = List.copyOf(player.getWorld().getEntitiesByClass(Minecart.class));
        run(player, "freecart spawn");
        for (Minecart cart : player.getWorld().getEntitiesByClass(Minecart.class)) {
            if (!before.contains(cart)) return cart;
        }
        return Assertions.fail("no cart spawned");
    }

    /** The player spawns a freecart and looks at it. */
    public Minecart spawnAndLook(StandInPlayer player) {
        Minecart cart = spawnCart(player);
        lookAt(player, cart);
        return cart;
    }

    /** The console gives the player a cart item with the model; the player places it on the block at x 2, z 0. */
    public Minecart placeModelCart(StandInPlayer player, String modelId) {
        server.dispatchCommand(server.getConsoleSender(),
                "freecart give cart " + player.getName() + " --model " + modelId);
        List<Minecart> before = List.copyOf(player.getWorld().getEntitiesByClass(Minecart.class));
        rightClick(player, player.getWorld().getBlockAt(2, 64, 0));
        for (Minecart cart : player.getWorld().getEntitiesByClass(Minecart.class)) {
            if (!before.contains(cart)) return cart;
        }
        return Assertions.fail("no cart placed");
    }

    /** Turns the player to look at the entity, 0.3 above its feet. */
    public static void lookAt(Player player, Entity target) {
        Vector to = target.getLocation().add(0, 0.3, 0).toVector().subtract(player.getEyeLocation().toVector());
        Location view = player.getLocation().setDirection(to);
        player.setRotation(view.getYaw(), view.getPitch());
    }

    public static PlayerInteractEntityEvent rightClick(Player player, Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** A right-click on the block's top with the main-hand item (none when the hand is empty). */
    public static PlayerInteractEvent rightClick(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, block, BlockFace.UP, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** Places the main-hand item at x,65,z as the server does (block set, event, undone when cancelled). */
    public static boolean place(Player player, int x, int z) {
        Block block = player.getWorld().getBlockAt(x, 65, z);
        BlockState replaced = block.getState();
        ItemStack item = player.getInventory().getItemInMainHand();
        block.setType(item.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), item, player,
                true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(replaced.getType());
            return false;
        }
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItemInMainHand(item.getAmount() > 0 ? item : null);
        return true;
    }

    /** Right-clicks the ground under the player with the item in the main hand. */
    public static void useOnBlock(Player player) {
        rightClick(player, player.getLocation().getBlock().getRelative(BlockFace.DOWN));
    }

    /** A click on a raw slot of the open view. */
    public static InventoryClickEvent click(Player player, int slot, ClickType type) {
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), SlotType.CONTAINER, slot, type,
                InventoryAction.PICKUP_ALL);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    public static InventoryClickEvent click(Player player, int slot) {
        return click(player, slot, ClickType.LEFT);
    }

    public static String title(Player player) {
        return player.getOpenInventory().getTitle();
    }

    /** The item in a slot of the open view's top inventory. */
    public static ItemStack top(Player player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    /** How many items like the given one the player carries. */
    public static int count(Player player, ItemStack like) {
        int n = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.isSimilar(like)) n += item.getAmount();
        }
        return n;
    }

    @Override
    public void close() {
        server.disablePlugins();
    }
}
