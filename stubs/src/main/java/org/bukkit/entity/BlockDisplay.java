// Stand-in for the Bukkit API (org.bukkit.entity.BlockDisplay); not the real server.
package org.bukkit.entity;

public interface BlockDisplay extends Display {
}
