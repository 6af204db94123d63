/*
 * Sets up a StandInServer in a given folder with a given version, loads target plugins from
 * generated plugin.yml text and the real plug-in with its bundled plugin.yml, collects what a
 * command sends, and writes jars for the patcher. Tests load plugins first and then call
 * server.start().
 */
package dev.example.supportextender;

import dev.example.paperstub.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The stand-in server in-process in a folder, with SupportExtenderPlugin and recording targets.
 */
public final class PluginHarness {
    /**
     * Flow-style YAML snippets for config.yml; tests append more top-level keys after them, so an
     * appended snippet should not repeat apiPatcher, or autoMap when STARTUP_OFF is used.
     */
    public static final String STARTUP_PATCH_OFF = "apiPatcher: {runOnStartup: false}\n";
    public static final String STARTUP_OFF = STARTUP_PATCH_OFF + "autoMap: {runOnStartup: false}\n";

    public final StandInServer server;
    public final Path configFile;

    public PluginHarness(Path folder, String version) {
        this.server = new StandInServer(folder.toFile(), version);
        // The tests write the config here before loading and read back what the plug-in saved.
        this.configFile = folder.resolve("plugins/zSupportExtender/config.yml");
    }

    public static PluginDescriptionFile description(String pluginYml) {
        return new PluginDescriptionFile(new ByteArrayInputStream(pluginYml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * For example, loadTarget("NewTarget", "1.0.0") yields name: NewTarget, version: '1.0.0',
     * main: none, provides: []; the quotes keep 3.1 a string rather than a YAML number.
     */
    public RecordingPlugin loadTarget(String name, String version, String... provides) {
        RecordingPlugin target = new RecordingPlugin();
        server.loadPlugin(target, description("name: " + name + "\nversion: '" + version + "'\nmain: none\nprovides: ["
            + String.join(", ", provides) + "]\n"));
        return target;
    }

    /**
     * Loads the plug-in with its own plugin.yml, after writing config (when not null) as its config.yml.
     */
    public SupportExtenderPlugin loadSupportExtender(String config) throws IOException {
        // With null no file is written, so the plug-in's saveDefaultConfig creates the default
        // one.
        if (config != null) {
            Files.createDirectories(configFile.getParent());
            Files.writeString(configFile, config);
        }
        SupportExtenderPlugin plugin = new SupportExtenderPlugin();
        try (InputStream pluginYml = SupportExtenderPlugin.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            server.loadPlugin(plugin, new PluginDescriptionFile(pluginYml));
        }
        return plugin;
    }

    /**
     * Runs a command line and returns what its sender was sent.
     */
    public List<String> dispatch(String commandLine) {
        // Messages are gathered in send order; only those sent while dispatchCommand runs are
        // caught, since the list is returned when it returns.
        List<String> messages = new ArrayList<>();
        server.dispatchCommand(new CommandSender() {
            @Override
            public String getName() {
                return "tester";
            }

            @Override
            public void sendMessage(String message) {
                messages.add(message);
            }
        }, commandLine);
        return messages;
    }

    /**
     * Each entry's text is written as UTF-8, and an empty string makes an empty entry; the parent
     * folder is created first.
     */
    public static void writeJar(Path jar, Map<String, String> entries) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                output.putNextEntry(new JarEntry(entry.getKey()));
                output.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
            }
        }
    }
}
