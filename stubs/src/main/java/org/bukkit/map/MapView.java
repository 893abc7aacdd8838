// Stand-in for the Bukkit API (org.bukkit.map.MapView); not the real server.
package org.bukkit.map;

import java.util.List;

public interface MapView {

    int getId();

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);
}
