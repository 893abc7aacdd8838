// Stand-in host: in-memory implementation of org.bukkit.entity.BlockDisplay.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

public class StandInBlockDisplay extends StandInDisplay implements BlockDisplay {

    private BlockData block = Material.AIR.createBlockData();

    public StandInBlockDisplay(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() {
        return EntityType.BLOCK_DISPLAY;
    }

    @Override
    public BlockData getBlock() {
        return block.clone();
    }

    @Override
    public void setBlock(BlockData block) {
        this.block = block.clone();
    }
}
