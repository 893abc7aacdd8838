// Stand-in for the Bukkit API (org.bukkit.entity.Ghast); not the real server.
package org.bukkit.entity;

public interface Ghast extends LivingEntity {
}
