package com.cysaro.freecarts.mapdisplay;

import com.cysaro.freecarts.FreeCarts;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * A contextual map renderer: every viewing player gets their own canvas and their own session.
 * The server renders each frame for every holder, and every render redraws the whole canvas, since
 * the layers show state that changes without input on the map (cart name, owned paints).
 */
public class MapDisplay extends MapRenderer {
    private final FreeCarts plugin;
    private final List<MapLayer> layers;
    private final Map<UUID, PlayerSession> sessions;
    private BufferedImage background;

    public MapDisplay(FreeCarts plugin) {
        super(true);
        this.plugin = plugin;
        this.layers = new ArrayList<>();
        this.sessions = new HashMap<>();
    }

    /**
     * Reads the image from the plugin jar. A missing or unreadable image leaves no background,
     * and the canvas is then cleared to transparent before the layers are drawn.
     */
    public void setBackgroundTexture(String path) {
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) {
                plugin.getLogger().warning("Map texture not found: " + path);
                return;
            }
            background = ImageIO.read(in);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to load map texture " + path + ": " + e.getMessage());
        }
    }

    public void addLayer(MapLayer layer) {
        layers.add(layer);
    }

    /**
     * Created on first use, so this never returns null.
     */
    public PlayerSession getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new PlayerSession());
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        if (background != null) {
            canvas.drawImage(0, 0, background);
        } else {
            for (int x = 0; x < 128; x++) {
                for (int y = 0; y < 128; y++) {
                    canvas.setPixel(x, y, (byte) 0);
                }
            }
        }

        PlayerSession session = getSession(player);
        for (MapLayer layer : layers) {
            layer.render(canvas, player, session);
        }
    }

    /**
     * Offers the click to the layers in the order they were added until one handles it.
     */
    public boolean handleClick(Player player, int clickX, int clickY, boolean rightClick) {
        PlayerSession session = getSession(player);
        for (MapLayer layer : layers) {
            if (layer.handleClick(player, session, clickX, clickY, rightClick)) {
                return true;
            }
        }
        return false;
    }

    public boolean handleScroll(Player player, int direction) {
        PlayerSession session = getSession(player);
        for (MapLayer layer : layers) {
            if (layer.handleScroll(player, session, direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-player values of one display, by key. get returns null for a key never set.
     */
    public static class PlayerSession {
        private final Map<String, Object> values = new HashMap<>();

        public Object get(String key) {
            return values.get(key);
        }

        public void set(String key, Object value) {
            values.put(key, value);
        }
    }
}
