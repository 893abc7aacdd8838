// Stand-in for the Bukkit API (org.bukkit.entity.Creeper); not the real server.
package org.bukkit.entity;

public interface Creeper extends LivingEntity {
}
