// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationOptions); not the real server.
package org.bukkit.configuration;

public class ConfigurationOptions {

    private boolean copyDefaults = false;

    protected ConfigurationOptions(Configuration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
