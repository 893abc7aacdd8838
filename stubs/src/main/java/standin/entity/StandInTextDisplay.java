// Stand-in host: in-memory implementation of org.bukkit.entity.TextDisplay.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import standin.world.StandInWorld;

public class StandInTextDisplay extends StandInDisplay implements TextDisplay {

    public StandInTextDisplay(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() {
        return EntityType.TEXT_DISPLAY;
    }
}
