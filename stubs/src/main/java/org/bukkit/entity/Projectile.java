// Stand-in for the Bukkit API (org.bukkit.entity.Projectile); not the real server.
package org.bukkit.entity;

public interface Projectile extends Entity {
}
