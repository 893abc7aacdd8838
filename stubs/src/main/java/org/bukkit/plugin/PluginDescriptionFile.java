// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile); not the real server.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    /** Reads plugin.yml: name, version, main, commands and permissions. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> map = new Yaml().load(reader);
        // A missing name or main throws IllegalArgumentException here. Bukkit throws its checked
        // InvalidDescriptionException instead, and it also requires version.
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        // The name is taken as written. Bukkit rejects characters outside letters, digits, space,
        // underscore, dot and dash, and it turns spaces into underscores.
        this.name = map.get("name").toString();
        // A missing version becomes the text "null", so getFullName gives "Foo vnull" for a
        // plug-in named Foo.
        this.version = String.valueOf(map.get("version"));
        this.main = map.get("main").toString();
        Object cmds = map.get("commands");
        if (cmds instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) cmds).entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map) {
                    props.putAll((Map<String, Object>) e.getValue());
                }
                commands.put(e.getKey(), props);
            }
        }
        Object perms = map.get("permissions");
        if (perms instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) perms).entrySet()) {
                loadPermission(e.getKey(), e.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void loadPermission(String node, Object value) {
        Map<String, Object> props = value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
        PermissionDefault def = null;
        if (props.get("default") != null) {
            def = PermissionDefault.getByName(props.get("default").toString());
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object kids = props.get("children");
        if (kids instanceof Map) {
            for (Map.Entry<String, Object> c : ((Map<String, Object>) kids).entrySet()) {
                if (c.getValue() instanceof Map) {
                    loadPermission(c.getKey(), c.getValue());
                    children.put(c.getKey(), true);
                } else {
                    children.put(c.getKey(), !Boolean.FALSE.equals(c.getValue()));
                }
            }
        } else if (kids instanceof List) {
            for (Object c : (List<Object>) kids) {
                children.put(c.toString(), true);
            }
        }
        Object description = props.get("description");
        permissions.add(new Permission(node, description == null ? null : description.toString(), def, children));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
