// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionDefault); not the real server.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE:
                return true;
            case OP:
                return op;
            case NOT_OP:
                return !op;
            default:
                return false;
        }
    }

    /** Parses a plugin.yml "default:" value (true, false, op, not op, ...); null when unknown. */
    public static PermissionDefault getByName(String name) {
        switch (name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true": case "t": case "yes": case "y": case "on":
                return TRUE;
            case "false": case "f": case "no": case "n": case "off":
                return FALSE;
            case "op": case "isop": case "operator": case "isoperator": case "admin": case "isadmin":
                return OP;
            case "!op": case "notop": case "!operator": case "notoperator": case "!admin": case "notadmin":
                return NOT_OP;
            default:
                return null;
        }
    }
}
