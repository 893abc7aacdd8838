// Stand-in for the Bukkit API (org.bukkit.entity.TNTPrimed); not the real server.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
}
