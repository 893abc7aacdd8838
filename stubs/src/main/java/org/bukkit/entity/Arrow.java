// Stand-in for the Bukkit API (org.bukkit.entity.Arrow); not the real server.
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
