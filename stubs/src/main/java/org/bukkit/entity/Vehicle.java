// Stand-in for the Bukkit API (org.bukkit.entity.Vehicle); not the real server.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
