// Stand-in host: in-memory implementation of org.bukkit.entity.Creeper.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

public class StandInCreeper extends StandInLivingEntity implements Creeper {

    public StandInCreeper(StandInWorld world, Location location) {
        super(world, location, 20);
    }

    @Override
    protected double width() {
        return 0.6;
    }

    @Override
    protected double height() {
        return 1.7;
    }

    @Override
    public EntityType getType() {
        return EntityType.CREEPER;
    }
}
