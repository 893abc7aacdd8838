// Stand-in host: in-memory implementation of org.bukkit.persistence.PersistentDataContainer.
package standin.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInPersistentDataContainer implements PersistentDataContainer {

    private static final PersistentDataAdapterContext CONTEXT = new PersistentDataAdapterContext() { };

    // Values are kept in their primitive form, as the server keeps them as tags.
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandInPersistentDataContainer() {
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        values.put(key, Objects.requireNonNull(type.toPrimitive(value, CONTEXT), "primitive"));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value stored under " + key + " is a "
                    + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), CONTEXT);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /**
     * YAML form: "namespace:key" -> {TypeName: value}; the type name lets the exact primitive
     * class be read back (YAML alone would turn a Byte into an Integer).
     */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            Map<String, Object> tagged = new LinkedHashMap<>();
            tagged.put(value.getClass().getSimpleName(), value);
            out.put(entry.getKey().toString(), tagged);
        }
        return out;
    }

    public static StandInPersistentDataContainer deserialize(Map<?, ?> map) {
        StandInPersistentDataContainer container = new StandInPersistentDataContainer();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getValue() instanceof Map<?, ?> tagged) || tagged.size() != 1) {
                continue;
            }
            Map.Entry<?, ?> typed = tagged.entrySet().iterator().next();
            Object raw = typed.getValue();
            Object value = switch (String.valueOf(typed.getKey())) {
                case "String" -> String.valueOf(raw);
                case "Byte" -> ((Number) raw).byteValue();
                case "Short" -> ((Number) raw).shortValue();
                case "Integer" -> ((Number) raw).intValue();
                case "Long" -> ((Number) raw).longValue();
                case "Float" -> ((Number) raw).floatValue();
                case "Double" -> ((Number) raw).doubleValue();
                // Any other type name, such as that of an array or a nested container, gives null
                // and the entry is skipped, so those values do not survive a round trip. The
                // server keeps every primitive type it supports.
                default -> null;
            };
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(entry.getKey()));
            if (key != null && value != null) {
                container.values.put(key, value);
            }
        }
        return container;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
