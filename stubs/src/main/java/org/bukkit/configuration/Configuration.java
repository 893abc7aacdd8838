// Stand-in for the Bukkit API (org.bukkit.configuration.Configuration); not the real server.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    Configuration getDefaults();

    ConfigurationOptions options();
}
