// Stand-in for the Bukkit API (org.bukkit.permissions.Permissible); not the real server.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
