// Stand-in host: in-memory implementation of org.bukkit.block.Block (a view of one position in a StandInWorld).
package standin.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** Type and metadata live in the world, so every Block object for the same position sees the same state. */
public class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public BlockState getState() {
        return new StandInBlockState(this, getType());
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean isPassable() {
        // Passability here comes from Material.isSolid alone, while the server decides it from the
        // block's collision shape.
        return !getType().isSolid();
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        world.blockMetadata(x, y, z, true).set(metadataKey, newMetadataValue);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        StandInMetadataStore store = world.blockMetadata(x, y, z, false);
        return store != null && store.has(metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        StandInMetadataStore store = world.blockMetadata(x, y, z, false);
        if (store != null) {
            store.remove(metadataKey, owningPlugin);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInBlock other && other.world == world && other.x == x && other.y == y
                && other.z == z;
    }

    @Override
    public int hashCode() {
        return ((y * 31 + x) * 31 + z) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "StandInBlock{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
