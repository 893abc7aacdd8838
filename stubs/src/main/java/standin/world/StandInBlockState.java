// Stand-in host: in-memory implementation of org.bukkit.block.BlockState (a snapshot of a block's type).
package standin.world;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** The type is fixed when the state is taken; metadata is the block's own. */
public class StandInBlockState implements BlockState {

    private final Block block;
    private final Material type;

    public StandInBlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        block.setMetadata(metadataKey, newMetadataValue);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return block.hasMetadata(metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        block.removeMetadata(metadataKey, owningPlugin);
    }
}
