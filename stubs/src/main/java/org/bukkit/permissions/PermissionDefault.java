// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionDefault); not the real server.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE,
    OP;

    public boolean getValue(boolean op) {
        return this == TRUE || op;
    }

    /** Parses a plugin.yml "default:" value (true or op); null when unknown. */
    public static PermissionDefault getByName(String name) {
        switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "true":
                return TRUE;
            case "op":
                return OP;
            default:
                return null;
        }
    }
}
