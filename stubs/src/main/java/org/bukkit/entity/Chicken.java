// Stand-in for the Bukkit API (org.bukkit.entity.Chicken); not the real server.
package org.bukkit.entity;

public interface Chicken extends LivingEntity {
}
