package com.cysaro.freecarts.mapdisplay;

import com.cysaro.freecarts.FreeCarts;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;

/**
 * Keeps the displays by id and each player's active display. Named map views are kept in
 * map-views.yml (name: map id), so the same map is reused after a restart instead of a new map
 * id being used up for every start.
 */
public class MapDisplayManager {
    private final FreeCarts plugin;
    private final File mapIdsFile;
    private final YamlConfiguration mapIds;
    private final Map<String, MapView> mapViews;
    private final Map<UUID, MapDisplay> displays;
    private final Map<UUID, UUID> playerDisplays;

    public MapDisplayManager(FreeCarts plugin) {
        this.plugin = plugin;
        this.mapIdsFile = new File(plugin.getDataFolder(), "map-views.yml");
        // A missing file loads as an empty configuration.
        this.mapIds = YamlConfiguration.loadConfiguration(mapIdsFile);
        this.mapViews = new HashMap<>();
        this.displays = new HashMap<>();
        this.playerDisplays = new HashMap<>();
    }

    /**
     * Returns the same view for the same name. The stored id is used while the server still has
     * that map; otherwise a new map is created in the given world and its id stored.
     */
    @SuppressWarnings("deprecation")
    public MapView getOrCreatePersistentMapView(String name, World world) {
        MapView view = mapViews.get(name);
        if (view != null) {
            return view;
        }

        if (mapIds.contains(name)) {
            view = Bukkit.getMap(mapIds.getInt(name));
        }

        if (view == null) {
            view = Bukkit.createMap(world);
            mapIds.set(name, view.getId());
            try {
                mapIds.save(mapIdsFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save map ids: " + e.getMessage());
            }
        }

        mapViews.put(name, view);
        return view;
    }

    public MapDisplay getOrCreateDisplay(UUID displayId) {
        return displays.computeIfAbsent(displayId, id -> new MapDisplay(plugin));
    }

    public void setPlayerDisplay(Player player, UUID displayId) {
        playerDisplays.put(player.getUniqueId(), displayId);
    }

    /**
     * Returns null when the player has no active display.
     */
    public MapDisplay getPlayerDisplay(Player player) {
        UUID displayId = playerDisplays.get(player.getUniqueId());
        return displayId == null ? null : displays.get(displayId);
    }

    /**
     * Forgets the player's active display and the display itself, since every tool gets a display
     * of its own.
     */
    public void clearPlayerDisplay(Player player) {
        UUID displayId = playerDisplays.remove(player.getUniqueId());
        if (displayId != null) {
            displays.remove(displayId);
        }
    }

    /**
     * Takes this plugin's renderers off the named views, so none is left drawing after disable.
     */
    public void cleanup() {
        for (MapView view : mapViews.values()) {
            view.getRenderers().stream()
                    .filter(renderer -> renderer instanceof MapDisplay)
                    .forEach(view::removeRenderer);
        }
        mapViews.clear();
        displays.clear();
        playerDisplays.clear();
    }
}
