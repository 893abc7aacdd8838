// Stand-in host: in-memory implementation of org.bukkit.entity.Entity (base of every stand-in entity).
package standin.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.vehicle.VehicleBlockCollisionEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import standin.StandInServer;
import standin.inventory.StandInPersistentDataContainer;
import standin.world.StandInMetadataStore;
import standin.world.StandInWorld;

/**
 * Position, velocity, riding, tags, metadata and persistent data of one entity. Riders sit at
 * their vehicle's position and move with it; a vehicle carrying riders cannot be teleported, as
 * on the server.
 */
public abstract class StandInEntity implements Entity {

    /**
     * One gravity for every kind, taken from the vertical speed each tick; vanilla gives mobs 0.08
     * per tick, and only items, minecarts and the like 0.04.
     */
    protected static final double GRAVITY = 0.04;

    protected StandInWorld world;
    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;
    private final UUID uuid;
    private final Vector velocity = new Vector();
    private final List<StandInEntity> passengers = new ArrayList<>();
    private StandInEntity vehicle;
    private boolean dead;
    private String customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean silent;
    private double fallDistance;
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    protected StandInMetadataStore metadata = new StandInMetadataStore();
    protected PersistentDataContainer persistentData = new StandInPersistentDataContainer();

    protected StandInEntity(StandInWorld world, Location location, UUID uuid) {
        this.world = world;
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
        this.uuid = uuid;
    }

    protected StandInEntity(StandInWorld world, Location location) {
        this(world, location, UUID.randomUUID());
    }

    // ---- size and physics, per kind ----

    protected abstract double width();

    protected abstract double height();

    /** Whether gravity pulls this kind of entity down when it has gravity on. */
    protected boolean falls() {
        return true;
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} of the entity's box, centred on x/z, from its feet up. */
    public double[] boundingBox() {
        double half = width() / 2;
        return new double[] {x - half, y, z - half, x + half, y + height(), z + half};
    }

    /**
     * One tick of movement for an entity that rides nothing: gravity (unless standing on a solid
     * block), a horizontal stop against a solid block at feet height (firing
     * VehicleBlockCollisionEvent for vehicles), landing on top of solid ground, then drag on the
     * ground for entities carrying no riders (horizontal speed halves).
     */
    public void tickMovement() {
        if (gravity && falls() && world.getType(Location.locToBlock(x), Location.locToBlock(y),
                Location.locToBlock(z)).isSolid()) {
            // Pushed out of a solid block onto its top, as the server pushes stuck entities free.
            moveTo(x, Location.locToBlock(y) + 1, z);
        }
        boolean onGround = isSupported(x, y, z);
        if (gravity && falls() && !onGround) {
            velocity.setY(velocity.getY() - GRAVITY);
        } else if (onGround && velocity.getY() < 0) {
            velocity.setY(0);
        }
        limitVelocity(velocity);
        if (velocity.isZero()) {
            return;
        }
        double nx = x + velocity.getX();
        double ny = y + velocity.getY();
        double nz = z + velocity.getZ();
        int feetY = Location.locToBlock(y + 1e-7);
        Block collided = null;
        // Only the one block at feet height in the new column is tested, and the whole horizontal
        // move is dropped on a hit; vanilla sweeps the full box and lets the entity slide along
        // the wall.
        if ((Location.locToBlock(nx) != Location.locToBlock(x) || Location.locToBlock(nz) != Location.locToBlock(z))
                && world.getType(Location.locToBlock(nx), feetY, Location.locToBlock(nz)).isSolid()) {
            collided = world.getBlockAt(Location.locToBlock(nx), feetY, Location.locToBlock(nz));
            nx = x;
            nz = z;
            velocity.setX(0);
            velocity.setZ(0);
        }
        boolean landed = false;
        if (velocity.getY() < 0 && world.getType(Location.locToBlock(nx), Location.locToBlock(ny),
                Location.locToBlock(nz)).isSolid()) {
            ny = Location.locToBlock(ny) + 1;
            landed = true;
        } else if (velocity.getY() < 0 && isSupported(nx, ny, nz)) {
            // Ending the move exactly on top of a solid block is a landing too.
            landed = true;
        } else if (velocity.getY() > 0) {
            int headY = Location.locToBlock(ny + height());
            if (height() > 0 && world.getType(Location.locToBlock(nx), headY, Location.locToBlock(nz)).isSolid()) {
                ny = Math.max(y, headY - height());
                velocity.setY(0);
            }
        }
        if (ny < y) {
            fallDistance += y - ny;
        }
        moveTo(nx, ny, nz);
        if (landed) {
            velocity.setY(0);
            if (fallDistance > 0) {
                causeFallDamage((float) fallDistance);
            }
            fallDistance = 0;
        }
        if (collided != null && this instanceof Vehicle v) {
            callEvent(new VehicleBlockCollisionEvent(v, collided));
        }
        // Horizontal speed halves on the ground and snaps to zero below 0.003; vanilla also slows
        // entities in the air every tick and scales ground speed by the slipperiness of the block
        // beneath.
        if (passengers.isEmpty() && isSupported(x, y, z)) {
            velocity.setX(Math.abs(velocity.getX()) < 0.003 ? 0 : velocity.getX() * 0.5);
            velocity.setZ(Math.abs(velocity.getZ()) < 0.003 ? 0 : velocity.getZ() * 0.5);
        }
    }

    /** Caps the velocity before a move (minecarts cap each horizontal axis at their max speed). */
    protected void limitVelocity(Vector v) {
    }

    /** Fall damage after landing: to this entity if it takes any, then to its riders, as on the server. */
    protected void causeFallDamage(float distance) {
        for (StandInEntity passenger : new ArrayList<>(passengers)) {
            passenger.causeFallDamage(distance);
        }
    }

    private boolean isSupported(double px, double py, double pz) {
        int below = Location.locToBlock(py - 1e-7);
        return py - (below + 1) < 1e-7
                && world.getType(Location.locToBlock(px), below, Location.locToBlock(pz)).isSolid();
    }

    private void moveTo(double nx, double ny, double nz) {
        world.loadChunk(Location.locToBlock(nx) >> 4, Location.locToBlock(nz) >> 4);
        x = nx;
        y = ny;
        z = nz;
        positionPassengers();
    }

    private void positionPassengers() {
        for (StandInEntity passenger : passengers) {
            passenger.world = world;
            // Riders take the vehicle's exact position; on the server they sit at a seat offset
            // above it that depends on the kind of vehicle.
            passenger.x = x;
            passenger.y = y;
            passenger.z = z;
            passenger.positionPassengers();
        }
    }

    protected static void callEvent(Event event) {
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    /** Host side: dismounts the entity and its riders without letting a listener refuse (removal). */
    public void detach() {
        for (StandInEntity passenger : new ArrayList<>(passengers)) {
            passenger.stopRiding(true);
        }
        stopRiding(true);
    }

    /** Leaves the current vehicle; a cancelled VehicleExitEvent keeps the entity seated unless forced. */
    protected boolean stopRiding(boolean forced) {
        StandInEntity current = vehicle;
        if (current == null) {
            return false;
        }
        if (current instanceof Vehicle v && this instanceof LivingEntity living) {
            VehicleExitEvent event = new VehicleExitEvent(v, living);
            callEvent(event);
            if (event.isCancelled() && !forced) {
                return false;
            }
        }
        current.passengers.remove(this);
        vehicle = null;
        return true;
    }

    private boolean startRiding(StandInEntity newVehicle) {
        if (newVehicle == vehicle || dead || newVehicle.dead) {
            return false;
        }
        for (StandInEntity e = newVehicle; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        if (vehicle != null && !stopRiding(false)) {
            return false;
        }
        if (newVehicle instanceof Vehicle v) {
            VehicleEnterEvent event = new VehicleEnterEvent(v, this);
            callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
        }
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        fallDistance = 0;
        newVehicle.positionPassengers();
        return true;
    }

    // ---- Entity ----

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public void setVelocity(Vector velocity) {
        // Components are copied with no finiteness check; Bukkit rejects a velocity with NaN or
        // infinite parts.
        this.velocity.setX(velocity.getX()).setY(velocity.getY()).setZ(velocity.getZ());
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        float normalizedYaw = yaw % 360.0f;
        if (normalizedYaw >= 180.0f) {
            normalizedYaw -= 360.0f;
        } else if (normalizedYaw < -180.0f) {
            normalizedYaw += 360.0f;
        }
        this.yaw = normalizedYaw;
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
    }

    /** Fails (false) for a vehicle carrying riders or a removed entity; a rider is dismounted first. */
    @Override
    public boolean teleport(Location location) {
        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("location.world cannot be null");
        }
        if (dead || !passengers.isEmpty()) {
            return false;
        }
        stopRiding(true);
        StandInWorld target = (StandInWorld) location.getWorld();
        if (target != world) {
            world.removeEntity(this);
            world = target;
            x = location.getX();
            y = location.getY();
            z = location.getZ();
            target.addEntity(this);
        } else {
            moveTo(location.getX(), location.getY(), location.getZ());
        }
        yaw = location.getYaw();
        pitch = location.getPitch();
        fallDistance = 0;
        return true;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public float getFallDistance() {
        return (float) fallDistance;
    }

    @Override
    public void remove() {
        if (dead) {
            return;
        }
        dead = true;
        detach();
        world.removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead && world.isInPlay(this);
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == null || passenger == this) {
            throw new IllegalArgumentException("Entity cannot ride itself.");
        }
        return ((StandInEntity) passenger).startRiding(this);
    }

    /** Dismounts the given entity from whatever it rides, as the server does. */
    @Override
    public boolean removePassenger(Entity passenger) {
        if (passenger == null) {
            throw new IllegalArgumentException("Entity cannot be null");
        }
        ((StandInEntity) passenger).stopRiding(false);
        return true;
    }

    @Override
    public boolean eject() {
        if (passengers.isEmpty()) {
            return false;
        }
        for (StandInEntity passenger : new ArrayList<>(passengers)) {
            passenger.stopRiding(false);
        }
        return true;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) {
            return false;
        }
        stopRiding(false);
        return true;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setSilent(boolean flag) {
        this.silent = flag;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        // No limit here; vanilla refuses a new tag once an entity already holds 1024.
        return scoreboardTags.add(tag);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        metadata.set(metadataKey, newMetadataValue);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return metadata.has(metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        metadata.remove(metadataKey, owningPlugin);
    }

    // ---- CommandSender ----

    /** The custom name, else the type's name ("Armor Stand"). */
    @Override
    public String getName() {
        if (customName != null) {
            return customName;
        }
        StringBuilder name = new StringBuilder();
        for (String word : getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** Entities other than players have no chat; messages to them are dropped. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        return StandInServer.get().permissionDefault(name, isOp());
    }

    public boolean isOp() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{uuid=" + uuid + ",world=" + world.getName() + ",x=" + x + ",y=" + y
                + ",z=" + z + "}";
    }
}
