// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration); not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML over SnakeYAML. Serializable objects (ItemStack) are written as a map carrying their class
 * name under "==", as the server does, and turned back into objects on load.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String TYPE_KEY = "==";

    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options.header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n")) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        String dump = yaml.dump(toPlain(this));
        if (!dump.equals("{}\n")) {
            out.append(dump);
        }
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        // Comments in the text are dropped and options().header() is left as it was, whereas
        // Bukkit reads the leading comment block back as the header on load.
        map.clear();
        if (input != null) {
            convertMapsToSections((Map<?, ?>) input, this);
        }
    }

    private void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child && !child.containsKey(TYPE_KEY)) {
                convertMapsToSections(child, section.createSection(key));
            } else {
                section.set(key, fromPlain(value));
            }
        }
    }

    /** Sections and serializable objects become plain maps and lists for SnakeYAML. */
    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                out.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return out;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<Object, Object> out = new LinkedHashMap<>();
            // The class name is always written here; Bukkit writes the ConfigurationSerialization
            // alias, which is the @SerializableAs name when the class carries one.
            out.put(TYPE_KEY, serializable.getClass().getName());
            for (Map.Entry<String, Object> entry : serializable.serialize().entrySet()) {
                out.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return out;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> out = new ArrayList<>();
            for (Object element : collection) {
                out.add(toPlain(element));
            }
            return out;
        }
        return value;
    }

    /** The reverse of toPlain for values read back (maps tagged with "==" become objects again). */
    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.put(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
            }
            // Only ItemStack maps are rebuilt; any other map tagged "==" stays a plain Map,
            // whereas Bukkit rebuilds every class registered with ConfigurationSerialization.
            if (ItemStack.class.getName().equals(out.get(TYPE_KEY))) {
                return ItemStack.deserialize(out);
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object element : list) {
                out.add(fromPlain(element));
            }
            return out;
        }
        return value;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file gives an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
