// Stand-in host: in-memory implementation of org.bukkit.entity.Chicken.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

/**
 * Falls at full speed; vanilla chickens flap, slowing each fall.
 */
public class StandInChicken extends StandInLivingEntity implements Chicken {

    public StandInChicken(StandInWorld world, Location location) {
        super(world, location, 4);
    }

    @Override
    protected double width() {
        return 0.4;
    }

    @Override
    protected double height() {
        return 0.7;
    }

    @Override
    public EntityType getType() {
        return EntityType.CHICKEN;
    }
}
