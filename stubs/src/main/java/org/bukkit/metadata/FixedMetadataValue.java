// Stand-in for the Bukkit API (org.bukkit.metadata.FixedMetadataValue); not the real server.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {

    private final Plugin owningPlugin;

    /**
     * The value is ignored here; Bukkit keeps it for value().
     */
    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        if (owningPlugin == null) {
            throw new IllegalArgumentException("owningPlugin cannot be null");
        }
        this.owningPlugin = owningPlugin;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}
