// Stand-in of the Paper server API (stubs/): only what zSupportExtender calls, not the real server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The contents of a plug-in's plugin.yml.
 */
public final class PluginDescriptionFile {
    private final Map<?, ?> values;

    public PluginDescriptionFile(InputStream pluginYml) {
        Object loaded = new Yaml().load(pluginYml);
        this.values = loaded instanceof Map<?, ?> map ? map : Map.of();
    }

    public String getName() {
        return text("name");
    }

    public String getVersion() {
        return text("version");
    }

    public String getMain() {
        return text("main");
    }

    /**
     * Null when plugin.yml has no api-version.
     */
    public String getAPIVersion() {
        return text("api-version");
    }

    public List<String> getProvides() {
        return values.get("provides") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    /**
     * Each declared command with its settings (aliases, usage, ...), keyed by command name.
     */
    public Map<String, Map<?, ?>> getCommands() {
        Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
        if (values.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((name, settings) -> commands.put(String.valueOf(name), settings instanceof Map<?, ?> map ? map : Map.of()));
        }
        return commands;
    }

    private String text(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
