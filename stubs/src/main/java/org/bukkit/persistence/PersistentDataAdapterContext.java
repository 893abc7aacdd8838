// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataAdapterContext); not the real server.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
