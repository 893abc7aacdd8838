// Stand-in host: in-memory implementation of org.bukkit.entity.Display (shared by the display kinds).
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import standin.world.StandInWorld;

/** Displays have no box and no physics: they stay where they are put. */
public abstract class StandInDisplay extends StandInEntity implements Display {

    protected StandInDisplay(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    protected double width() {
        return 0;
    }

    @Override
    protected double height() {
        return 0;
    }

    @Override
    protected boolean falls() {
        return false;
    }
}
