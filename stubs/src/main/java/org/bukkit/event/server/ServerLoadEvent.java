// Stand-in for the Bukkit API (org.bukkit.event.server.ServerLoadEvent); not the real server.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServerLoadEvent extends Event {
}
