// Stand-in host: in-memory implementation of the metadata kept by org.bukkit.metadata.Metadatable holders.
package standin.world;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** One value per key and owning plug-in; a plug-in setting a key again replaces its own value. */
public class StandInMetadataStore {

    private final Map<String, Map<Plugin, MetadataValue>> values = new LinkedHashMap<>();

    public void set(String key, MetadataValue value) {
        if (value == null || value.getOwningPlugin() == null) {
            throw new IllegalArgumentException("Value cannot be null and must have an owning plugin");
        }
        values.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(value.getOwningPlugin(), value);
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public void remove(String key, Plugin owningPlugin) {
        Map<Plugin, MetadataValue> entry = values.get(key);
        if (entry == null) {
            return;
        }
        entry.remove(owningPlugin);
        if (entry.isEmpty()) {
            values.remove(key);
        }
    }
}
