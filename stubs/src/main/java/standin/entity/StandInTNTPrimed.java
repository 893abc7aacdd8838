// Stand-in host: in-memory implementation of org.bukkit.entity.TNTPrimed.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

public class StandInTNTPrimed extends StandInEntity implements TNTPrimed {

    public StandInTNTPrimed(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    protected double width() {
        return 0.98;
    }

    @Override
    protected double height() {
        return 0.98;
    }

    @Override
    public EntityType getType() {
        return EntityType.TNT;
    }
}
