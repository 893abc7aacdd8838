// Stand-in host: in-memory implementation of org.bukkit.Chunk (a 16x16 column of a StandInWorld).
package standin.world;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

public class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** Loads the chunk first, as the server does, then lists the entities standing in it. */
    @Override
    public Entity[] getEntities() {
        world.loadChunk(x, z);
        return world.entitiesInChunk(x, z).toArray(new Entity[0]);
    }

    @Override
    public String toString() {
        return "StandInChunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
