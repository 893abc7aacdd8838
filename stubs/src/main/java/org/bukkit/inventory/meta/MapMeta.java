// Stand-in for the Bukkit API (org.bukkit.inventory.meta.MapMeta); not the real server.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {

    MapView getMapView();

    void setMapView(MapView map);
}
