// Stand-in for the Bukkit API (org.bukkit.NamespacedKey); not the real server.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * No length check here, unlike Bukkit, which rejects a key whose "namespace:key" text reaches
     * 256 characters.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !namespace.matches("[a-z0-9._-]+")) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or a bare "key" (minecraft namespace); null when the text is not a valid key. */
    public static NamespacedKey fromString(String string) {
        // Null or empty text gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] parts = string.split(":", 3);
        try {
            if (parts.length == 1) {
                return minecraft(parts[0]);
            }
            if (parts.length == 2) {
                return new NamespacedKey(parts[0].isEmpty() ? MINECRAFT : parts[0], parts[1]);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NamespacedKey other)) {
            return false;
        }
        return namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
