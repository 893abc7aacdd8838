// Stand-in for the Bukkit API (org.bukkit.Keyed); not the real server.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
