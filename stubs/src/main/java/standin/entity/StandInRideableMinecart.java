// Stand-in host: in-memory implementation of org.bukkit.entity.minecart.RideableMinecart.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.minecart.RideableMinecart;
import standin.world.StandInWorld;

public class StandInRideableMinecart extends StandInMinecart implements RideableMinecart {

    public StandInRideableMinecart(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() {
        return EntityType.MINECART;
    }
}
