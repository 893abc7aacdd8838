// Stand-in host: in-memory implementation of the Bukkit plug-in manager (plug-in list, permissions, event dispatch).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandInPluginManager implements PluginManager {
    private final Logger logger;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> eventType;
        final EventPriority priority;
        final boolean ignoreCancelled;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
            this.priority = annotation.priority();
            this.ignoreCancelled = annotation.ignoreCancelled();
        }
    }

    public StandInPluginManager(Logger logger) {
        this.logger = logger;
    }

    /** Adds a plug-in and the permissions its plugin.yml declares. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            // Bukkit's plug-in manager throws when a permission name is already defined; here a
            // later declaration silently replaces the earlier one.
            permissions.put(permission.getName().toLowerCase(Locale.ROOT), permission);
        }
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The default value of a node for an op / non-op: declared defaults that apply give the node and its
     * children (recursively, with their values); a declared node not reached that way uses its own default;
     * an undeclared node is granted to ops only.
     */
    public synchronized boolean permissionDefault(String node, boolean op) {
        String key = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission permission : permissions.values()) {
            if (permission.getDefault().getValue(op)) {
                effective.put(permission.getName().toLowerCase(Locale.ROOT), true);
                addChildren(permission.getChildren(), true, effective, new LinkedHashSet<>());
            }
        }
        if (effective.containsKey(key)) {
            return effective.get(key);
        }
        Permission declared = permissions.get(key);
        return declared != null ? declared.getDefault().getValue(op) : Permission.DEFAULT_PERMISSION.getValue(op);
    }

    private void addChildren(Map<String, Boolean> children, boolean value, Map<String, Boolean> effective, Set<String> seen) {
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            String name = child.getKey().toLowerCase(Locale.ROOT);
            boolean childValue = child.getValue() == value;
            effective.put(name, childValue);
            Permission declared = permissions.get(name);
            if (declared != null && seen.add(name)) {
                addChildren(declared.getChildren(), childValue, effective, seen);
            }
        }
    }

    /**
     * Bukkit refuses listeners from a plug-in that is not enabled, and files handlers under each
     * event class's HandlerList, rejecting events that have none; neither check is made here.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) {
            methods.add(m);
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            methods.add(m);
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation));
        }
    }

    /** Drops every handler the plug-in registered. */
    public void unregisterEvents(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // A handler receives every event that is an instance of its parameter type, parent
            // classes included. Bukkit's callEvent also throws for a synchronous event fired off
            // the main thread or an asynchronous one fired on it; no such check is made here.
            if (handler.eventType.isAssignableFrom(event.getClass())) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(h -> h.priority));
        for (Handler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), e);
            }
        }
    }
}
