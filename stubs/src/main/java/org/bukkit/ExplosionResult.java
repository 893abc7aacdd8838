// Stand-in for the Bukkit API (org.bukkit.ExplosionResult); not the real server.
package org.bukkit;

public enum ExplosionResult {
    KEEP,
    DESTROY,
    DESTROY_WITH_DECAY,
    TRIGGER_BLOCK
}
