// Stand-in for the Bukkit API (org.bukkit.entity.Entity); not the real server.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Declares only part of Bukkit's Entity. The real one also extends Nameable, where getCustomName
 * and setCustomName come from.
 */
public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {

    Location getLocation();

    void setVelocity(Vector velocity);

    Vector getVelocity();

    World getWorld();

    void setRotation(float yaw, float pitch);

    boolean teleport(Location location);

    EntityType getType();

    UUID getUniqueId();

    float getFallDistance();

    void remove();

    boolean isDead();

    boolean isValid();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean eject();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    Entity getVehicle();

    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean flag);

    void setSilent(boolean flag);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);
}
