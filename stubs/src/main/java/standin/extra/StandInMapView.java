// Stand-in host: in-memory implementation of org.bukkit.map.MapView.
package standin.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class StandInMapView implements MapView {

    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final Map<UUID, StandInMapCanvas> canvases = new HashMap<>();

    // The stand-in world draws no terrain, so the world only names where the map was made.
    public StandInMapView(int id, World world) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        if (renderers.contains(renderer)) {
            return;
        }
        renderers.add(renderer);
        renderer.initialize(this);
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    /**
     * Host: draws the map for one viewer as the server does each tick for a player holding it. Every
     * renderer, in order, paints onto that viewer's canvas, which keeps its pixels between renders.
     */
    public MapCanvas render(Player viewer) {
        StandInMapCanvas canvas = canvases.computeIfAbsent(viewer.getUniqueId(), k -> new StandInMapCanvas());
        for (MapRenderer renderer : new ArrayList<>(renderers)) {
            renderer.render(this, canvas, viewer);
        }
        return canvas;
    }
}
