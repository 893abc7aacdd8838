// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/**
 * Declares only part of Bukkit's LivingEntity interface.
 */
public interface LivingEntity extends Damageable {

    Location getEyeLocation();

    RayTraceResult rayTraceBlocks(double maxDistance);

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    EntityEquipment getEquipment();

    boolean setLeashHolder(Entity holder);

    void setAI(boolean ai);
}
