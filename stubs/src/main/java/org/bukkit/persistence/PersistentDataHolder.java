// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataHolder); not the real server.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
