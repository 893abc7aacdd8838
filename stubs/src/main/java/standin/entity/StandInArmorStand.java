// Stand-in host: in-memory implementation of org.bukkit.entity.ArmorStand.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

/** Box 0.5 x 1.975, half that when small, none at all as a marker. */
public class StandInArmorStand extends StandInLivingEntity implements ArmorStand {

    /**
     * Base plate, visibility and arms are only stored as flags that nothing here reads back; on
     * the server they change how the stand looks.
     */
    private boolean basePlate = true;
    private boolean visible = true;
    private boolean arms;
    private boolean small;
    private boolean marker;

    public StandInArmorStand(StandInWorld world, Location location) {
        super(world, location, 20);
    }

    @Override
    protected double width() {
        return marker ? 0 : small ? 0.25 : 0.5;
    }

    @Override
    protected double height() {
        return marker ? 0 : small ? 0.9875 : 1.975;
    }

    @Override
    public double getEyeHeight() {
        return small ? 0.8875 : 1.7775;
    }

    @Override
    public EntityType getType() {
        return EntityType.ARMOR_STAND;
    }

    @Override
    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void setArms(boolean arms) {
        this.arms = arms;
    }

    @Override
    public void setSmall(boolean small) {
        this.small = small;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }
}
