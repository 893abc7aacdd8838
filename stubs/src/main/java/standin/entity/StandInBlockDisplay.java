// Stand-in host: in-memory implementation of org.bukkit.entity.BlockDisplay.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

public class StandInBlockDisplay extends StandInDisplay implements BlockDisplay {

    public StandInBlockDisplay(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() {
        return EntityType.BLOCK_DISPLAY;
    }
}
