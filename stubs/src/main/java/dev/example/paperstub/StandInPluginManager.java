// Stand-in of the Paper server (stubs/): the host part, written for zSupportExtender; not the real server.
package dev.example.paperstub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the loaded plug-ins in load order, enables and disables them, and passes events to their
 * listeners.
 */
public final class StandInPluginManager implements PluginManager {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    void add(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    List<JavaPlugin> plugins() {
        return List.copyOf(plugins);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        for (JavaPlugin plugin : plugins) {
            if (plugin.getDescription().getProvides().stream().anyMatch(name::equalsIgnoreCase)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plug-in need not be enabled, whereas Bukkit also
        // scans the listener's declared methods and throws IllegalPluginAccessException for a
        // plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(plugin, listener, method, annotation));
            }
        }
    }

    /**
     * Runs every handler whose parameter fits the event, LOWEST priority first and MONITOR last.
     */
    @Override
    public void callEvent(Event event) {
        List<RegisteredHandler> matching = handlers.stream()
            .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
            .sorted(Comparator.comparing(handler -> handler.annotation().priority()))
            .toList();
        // Handlers of a plug-in that is not enabled still run here, whereas Bukkit skips them.
        for (RegisteredHandler handler : matching) {
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }

    /**
     * Calls onEnable, then fires PluginEnableEvent unless the plug-in disabled itself meanwhile.
     */
    @Override
    public void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (javaPlugin.isEnabled()) {
            return;
        }
        LOGGER.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            javaPlugin.setEnabled(true);
        } catch (RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Error while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
        if (javaPlugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    /**
     * Calls onDisable, drops the plug-in's listeners, then fires PluginDisableEvent.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) {
            return;
        }
        LOGGER.info("Disabling " + plugin.getName());
        try {
            javaPlugin.setEnabled(false);
        } catch (RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Error while disabling " + plugin.getName(), exception);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        callEvent(new PluginDisableEvent(plugin));
    }

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}
