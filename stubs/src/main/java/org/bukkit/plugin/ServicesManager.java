// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager); not the real server.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
