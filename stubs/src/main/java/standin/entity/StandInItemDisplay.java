// Stand-in host: in-memory implementation of org.bukkit.entity.ItemDisplay.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import standin.world.StandInWorld;

public class StandInItemDisplay extends StandInDisplay implements ItemDisplay {

    public StandInItemDisplay(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() {
        return EntityType.ITEM_DISPLAY;
    }
}
