package dev.example.supportextender.integration.shared;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Compatibility helper for reading plugin metadata across Bukkit/Paper API generations.
 *
 * <p>Newer APIs expose {@code Plugin#getPluginMeta()}, while older APIs expose version and
 * provides data directly on {@code PluginDescriptionFile}. Both are looked up reflectively so
 * either API line works.</p>
 */
public final class PluginRuntimeCompat {
    private PluginRuntimeCompat() {
    }

    /**
     * Reads the plugin version from modern or legacy plugin-description APIs.
     *
     * @param plugin target plugin
     * @return version value or {@code unknown} when metadata is unavailable
     */
    public static String pluginVersion(Plugin plugin) {
        // The newer plugin-meta API is tried first; a missing or blank value there falls through
        // to the legacy description file.
        String fromMeta = stringFromPluginMeta(plugin, "getVersion");
        if (!fromMeta.isBlank()) {
            return fromMeta;
        }
        Object description = invokeNoArg(plugin, "getDescription");
        String fromDescription = stringFromObject(description, "getVersion");
        if (!fromDescription.isBlank()) {
            return fromDescription;
        }
        return "unknown";
    }

    /**
     * Reads provided plugin aliases from modern or legacy plugin-description APIs.
     *
     * @param plugin target plugin
     * @return unique alias names declared by the target plugin
     */
    public static List<String> providedPlugins(Plugin plugin) {
        // Insertion order is kept, so aliases from the plugin meta come before those from the
        // description, and a name found in both appears once.
        Set<String> aliases = new LinkedHashSet<>();
        Object meta = invokeNoArg(plugin, "getPluginMeta");
        Object providedFromMeta = invokeNoArg(meta, "getProvidedPlugins");
        collectStrings(providedFromMeta, aliases);
        Object description = invokeNoArg(plugin, "getDescription");
        Object providedFromDescription = invokeNoArg(description, "getProvides");
        collectStrings(providedFromDescription, aliases);
        // The result is unmodifiable, and empty when neither source yields any aliases.
        return List.copyOf(aliases);
    }

    private static String stringFromPluginMeta(Plugin plugin, String methodName) {
        Object meta = invokeNoArg(plugin, "getPluginMeta");
        return stringFromObject(meta, methodName);
    }

    private static String stringFromObject(Object target, String methodName) {
        Object value = invokeNoArg(target, methodName);
        if (value == null) {
            return "";
        }
        // Values that are not strings are converted with toString, and whitespace-only values
        // become "", which callers treat as absent.
        return String.valueOf(value).trim();
    }

    private static void collectStrings(Object rawValue, Set<String> output) {
        // A null or non-Iterable value adds nothing.
        if (!(rawValue instanceof Iterable<?> iterable)) {
            return;
        }
        for (Object item : iterable) {
            // Null and blank entries are dropped; the rest are trimmed.
            if (item == null) {
                continue;
            }
            String value = String.valueOf(item).trim();
            if (!value.isEmpty()) {
                output.add(value);
            }
        }
    }

    /**
     * Returns null for a null target, so chained lookups stop quietly at the first missing link.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod only finds public methods, including inherited ones.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | SecurityException ignored) {
            return null;
        }
    }
}
