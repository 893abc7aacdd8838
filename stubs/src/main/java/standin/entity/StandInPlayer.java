// Stand-in host: in-memory implementation of org.bukkit.entity.Player.
package standin.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import standin.StandInServer;
import standin.inventory.StandInInventory;
import standin.inventory.StandInInventoryView;
import standin.inventory.StandInPlayerInventory;
import standin.world.StandInMetadataStore;
import standin.world.StandInWorld;

/**
 * A connected player standing at the world's spawn. Everything the client would be shown
 * (messages, titles, action bars, chat components) is kept in {@link #received} as plain text.
 */
public class StandInPlayer extends StandInLivingEntity implements Player {

    /** Persistent data and metadata of every player that joined, per server: they outlive a reconnect, as on the server. */
    private static final Map<StandInServer, Map<UUID, PlayerData>> PLAYER_DATA = new WeakHashMap<>();

    private record PlayerData(PersistentDataContainer persistentData, StandInMetadataStore metadata) {
    }

    /** Every message, title ("[title] "), subtitle ("[subtitle] "), action bar ("[actionbar] ") and chat component, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Blocks this client was told to show instead of the real ones (sendBlockChange), by block location. */
    public final Map<Location, BlockData> blockChanges = new HashMap<>();
    /** Whether the player had joined this server before this session (hasPlayedBefore). */
    public volatile boolean playedBefore;

    private final String name;
    private String displayName;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private final PlayerInventory inventory;
    private InventoryView openView;
    private InventoryView closingView;
    private InventoryView craftingView;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            sendMessage(ChatMessageType.CHAT, component);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            String text = component.toPlainText();
            record(position == ChatMessageType.ACTION_BAR ? "[actionbar] " + text : text);
        }
    };

    public StandInPlayer(StandInWorld world, String name, UUID id) {
        super(world, world.getSpawnLocation(), id, 20);
        this.name = name;
        this.displayName = name;
        this.inventory = new StandInPlayerInventory(this);
        synchronized (PLAYER_DATA) {
            Map<UUID, PlayerData> known = PLAYER_DATA.computeIfAbsent(StandInServer.get(), k -> new HashMap<>());
            PlayerData data = known.get(id);
            if (data == null) {
                known.put(id, new PlayerData(persistentData, metadata));
            } else {
                playedBefore = true;
                persistentData = data.persistentData();
                metadata = data.metadata();
            }
        }
        world.addEntity(this);
    }

    /** Host side: an explicit permission (true or false) that wins over the plugin.yml default. */
    public void grant(String node, boolean value) {
        permissions.put(node, value);
    }

    private void record(String line) {
        received.add(line);
        BiConsumer<Player, String> echo = StandInServer.get().playerEcho;
        if (echo != null) {
            echo.accept(this, line);
        }
    }

    @Override
    protected double width() {
        return 0.6;
    }

    @Override
    protected double height() {
        return 1.8;
    }

    @Override
    public double getEyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    // ---- identity ----

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isOnline() {
        return !isDead() && world.contains(this);
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    // ---- permissions ----

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        this.op = value;
    }

    /** An explicit grant, else the plugin.yml default of the node for this player's op status. */
    @Override
    public boolean hasPermission(String node) {
        Boolean value = permissions.get(node);
        if (value != null) {
            return value;
        }
        return StandInServer.get().permissionDefault(node, isOp());
    }

    // ---- chat ----

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            record(message);
        }
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (title != null && !title.isEmpty()) {
            record("[title] " + title);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            record("[subtitle] " + subtitle);
        }
    }

    /** A line starting with "/" runs as a command; anything else fires AsyncPlayerChatEvent and, unless cancelled, reaches its recipients. */
    @Override
    public void chat(String msg) {
        if (msg.startsWith("/")) {
            performCommand(msg.substring(1));
            return;
        }
        Set<Player> recipients = new LinkedHashSet<>(Bukkit.getOnlinePlayers());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, this, msg, recipients);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String line = "<" + getDisplayName() + "> " + event.getMessage();
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
    }

    @Override
    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    // ---- state ----

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("GameMode cannot be null");
        }
        this.gameMode = mode;
    }

    // ---- client effects (accepted, nothing to show) ----

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        StandInWorld.checkParticleData(particle, data);
    }

    @Override
    public void sendBlockChange(Location loc, BlockData block) {
        Location key = new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        blockChanges.put(key, block.clone());
    }

    // ---- inventories ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open view, or the player's own crafting view when nothing is open. */
    @Override
    public InventoryView getOpenInventory() {
        if (openView != null) {
            return openView;
        }
        if (craftingView == null) {
            craftingView = new StandInInventoryView(this, new StandInInventory(this, 5, "Crafting"), "Crafting");
        }
        return craftingView;
    }

    /** Closes what is open first (firing its InventoryCloseEvent), then shows the inventory. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) {
            closeInventory();
        }
        String title = inventory instanceof StandInInventory standIn ? standIn.getTitle() : "";
        openView = new StandInInventoryView(this, inventory, title);
        return openView;
    }

    /** Fires InventoryCloseEvent for the open view, then clears it (nothing happens when nothing is open). */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null || view == closingView) {
            return;
        }
        closingView = view;
        try {
            callEvent(new InventoryCloseEvent(view));
        } finally {
            closingView = null;
        }
        if (openView == view) {
            openView = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StandInPlayer) {
            return obj == this;
        }
        return obj instanceof OfflinePlayer other && getUniqueId().equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
