// Stand-in for the Bukkit API (org.bukkit.metadata.MetadataValue); not the real server.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {

    Plugin getOwningPlugin();
}
