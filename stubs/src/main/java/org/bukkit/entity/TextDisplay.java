// Stand-in for the Bukkit API (org.bukkit.entity.TextDisplay); not the real server.
package org.bukkit.entity;

public interface TextDisplay extends Display {
}
