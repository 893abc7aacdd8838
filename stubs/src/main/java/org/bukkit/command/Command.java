// Stand-in for the Bukkit API (org.bukkit.command.Command); not the real server.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String usageMessage;
    private String permission;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usageMessage;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True when the command has no permission or the sender holds one of its ';'-separated nodes. */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
