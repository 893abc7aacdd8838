// Stand-in for the Bukkit API (org.bukkit.map.MapRenderer); not the real server.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {

    // Contextual renderers draw per player; the stand-in keeps one canvas per viewer in any case.
    public MapRenderer(boolean contextual) {
    }

    public void initialize(MapView map) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
