// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection); not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A section of a configuration tree. Paths are dotted ("a.b.c"); values keep their insertion
 * order. A value missing here falls back to the root's defaults in the single-argument getters;
 * the getters with a default argument return that argument instead.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path, root);
    }

    /** The path of key inside section, written relative to relativeTo. */
    private static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection s = section; s != null && s != relativeTo; s = s.getParent()) {
            if (builder.length() > 0) {
                builder.insert(0, '.');
            }
            builder.insert(0, s.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append('.');
            }
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        mapChildrenKeys(result, this, deep);
        return result;
    }

    private void mapChildrenKeys(Set<String> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            output.add(createPath(section, entry.getKey(), this));
            if (deep && entry.getValue() instanceof MemorySection child) {
                mapChildrenKeys(output, child, true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    private void mapChildrenValues(Map<String, Object> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            output.put(createPath(section, entry.getKey(), this), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                mapChildrenValues(output, child, true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    public boolean isSet(String path) {
        if (root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath())) {
            return defaults.getConfigurationSection(getCurrentPath());
        }
        return null;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path, root));
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        // A null path throws NullPointerException here, where Bukkit checks the path first and
        // throws IllegalArgumentException.
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int i1 = -1;
        int i2;
        // Paths are split on a fixed '.' here and in set and createSection, whereas Bukkit splits
        // on the root options' pathSeparator, which can be changed; this stub has no such option.
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            if (!(section.map.get(path.substring(i2, i1)) instanceof MemorySection child)) {
                return def;
            }
            section = child;
        }
        Object result = section.map.get(path.substring(i2));
        return result == null ? def : result;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path stores the value under the key "" here, and createSection("") likewise
        // makes a child named "", whereas Bukkit rejects an empty path in both with
        // IllegalArgumentException.
        MemorySection section = this;
        int i1 = -1;
        int i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection child = section.getConfigurationSection(node);
            if (child == null) {
                if (value == null) {
                    return;
                }
                child = section.createSection(node);
            }
            section = (MemorySection) child;
        }
        String key = path.substring(i2);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int i1 = -1;
        int i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection child = section.getConfigurationSection(node);
            section = (MemorySection) (child == null ? section.createSection(node) : child);
        }
        String key = path.substring(i2);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number def ? def.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number val ? val.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean val ? val : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number val ? val.doubleValue() : def;
    }

    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> def ? def : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> val ? val : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object object : list) {
                // Any Number passes here, so BigInteger or BigDecimal entries are kept, while
                // Bukkit keeps only String and the primitive wrapper types.
                if (object instanceof String || object instanceof Number || object instanceof Boolean
                        || object instanceof Character) {
                    result.add(String.valueOf(object));
                }
            }
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        ItemStack def = getDefault(path) instanceof ItemStack stack ? stack : null;
        return get(path, def) instanceof ItemStack val ? val : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection section ? section : null;
        }
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        // Bukkit's toString also names the root's class after the path; this one gives the path
        // only.
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
