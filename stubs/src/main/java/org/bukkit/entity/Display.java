// Stand-in for the Bukkit API (org.bukkit.entity.Display); not the real server.
package org.bukkit.entity;

public interface Display extends Entity {
}
