// Stand-in for the Bukkit API (org.bukkit.plugin.ServicePriority); not the real server.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
