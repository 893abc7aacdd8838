// Stand-in host: in-memory implementation of org.bukkit.inventory.meta.MapMeta.
package standin.inventory;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class StandInMapMeta extends StandInItemMeta implements MapMeta {

    // Like the server, the map item keeps only the map id; the view is looked up by id.
    private Integer mapId;

    @Override
    protected void copyFrom(StandInItemMeta other) {
        super.copyFrom(other);
        if (other instanceof StandInMapMeta map) {
            mapId = map.mapId;
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && mapId == null;
    }

    @Override
    public MapView getMapView() {
        return mapId == null ? null : Bukkit.getMap(mapId);
    }

    @Override
    public void setMapView(MapView map) {
        mapId = map == null ? null : map.getId();
    }

    @Override
    public StandInMapMeta clone() {
        return (StandInMapMeta) super.clone();
    }

    @Override
    protected StandInItemMeta newInstance() {
        return new StandInMapMeta();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (mapId != null) {
            out.put("map-id", mapId);
        }
        return out;
    }

    @Override
    protected void readFrom(Map<?, ?> map) {
        super.readFrom(map);
        if (map.get("map-id") instanceof Number number) {
            mapId = number.intValue();
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(mapId, ((StandInMapMeta) o).mapId);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(mapId);
    }
}
