// Stand-in host: in-memory implementation of org.bukkit.entity.Ghast.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

public class StandInGhast extends StandInLivingEntity implements Ghast {

    public StandInGhast(StandInWorld world, Location location) {
        super(world, location, 10);
    }

    @Override
    protected double width() {
        return 4.0;
    }

    @Override
    protected double height() {
        return 4.0;
    }

    @Override
    public EntityType getType() {
        return EntityType.GHAST;
    }

    /** Ghasts fly; gravity does not pull them down. */
    @Override
    protected boolean falls() {
        return false;
    }
}
