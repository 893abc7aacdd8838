// Stand-in for the Bukkit API (org.bukkit.configuration.serialization.ConfigurationSerializable); not the real server.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
