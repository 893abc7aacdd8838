// Stand-in host: in-memory implementation of org.bukkit.entity.Arrow.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

/**
 * Falls with the shared 0.04 gravity; vanilla arrows use 0.05.
 */
public class StandInArrow extends StandInEntity implements Arrow {

    public StandInArrow(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    protected double width() {
        return 0.5;
    }

    @Override
    protected double height() {
        return 0.5;
    }

    @Override
    public EntityType getType() {
        return EntityType.ARROW;
    }
}
