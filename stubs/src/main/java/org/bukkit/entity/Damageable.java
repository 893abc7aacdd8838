// Stand-in for the Bukkit API (org.bukkit.entity.Damageable); not the real server.
package org.bukkit.entity;

public interface Damageable extends Entity {

    double getHealth();
}
