// Stand-in for the Bukkit API (org.bukkit.command.CommandSender); not the real server.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
