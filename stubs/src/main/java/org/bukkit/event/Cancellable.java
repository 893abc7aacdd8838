// Stand-in for the Bukkit API (org.bukkit.event.Cancellable); not the real server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
