// Stand-in host: in-memory implementation of org.bukkit.entity.Minecart (shared by both minecart kinds).
package standin.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Minecart;
import org.bukkit.util.Vector;
import standin.world.StandInWorld;

/** Box 0.98 x 0.7; each horizontal velocity axis is capped at the max speed (0.4 by default) before a move. */
public abstract class StandInMinecart extends StandInEntity implements Minecart {

    private double maxSpeed = 0.4;
    private BlockData displayBlockData;

    protected StandInMinecart(StandInWorld world, Location location) {
        super(world, location);
    }

    @Override
    protected double width() {
        return 0.98;
    }

    @Override
    protected double height() {
        return 0.7;
    }

    @Override
    protected void limitVelocity(Vector v) {
        v.setX(Math.max(-maxSpeed, Math.min(maxSpeed, v.getX())));
        v.setZ(Math.max(-maxSpeed, Math.min(maxSpeed, v.getZ())));
    }

    @Override
    public double getMaxSpeed() {
        return maxSpeed;
    }

    @Override
    public void setMaxSpeed(double speed) {
        if (speed >= 0) {
            this.maxSpeed = speed;
        }
    }

    @Override
    public BlockData getDisplayBlockData() {
        return displayBlockData;
    }

    @Override
    public void setDisplayBlockData(BlockData blockData) {
        this.displayBlockData = blockData == null ? null : blockData.clone();
    }
}
