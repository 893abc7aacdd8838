// Stand-in for the Bukkit API (org.bukkit.entity.ItemDisplay); not the real server.
package org.bukkit.entity;

public interface ItemDisplay extends Display {
}
