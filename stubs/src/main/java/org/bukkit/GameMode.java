// Stand-in for the Bukkit API (org.bukkit.GameMode); not the real server.
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
