// Stand-in of the Paper server (stubs/): the host part, written for zSupportExtender; not the real server.
package dev.example.paperstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plugins/*.jar from its folder, enables them in name order and reads console lines: join,
 * quit, chat, enable, disable, or a command. stop and restart both end it (there is no restart
 * script). The same calls drive it in-process.
 */
public final class StandInServer implements Server {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final String version;
    private final File pluginsFolder;
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final Map<String, RegisteredCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender consoleSender = new ConsoleSender();
    private boolean starting = true;
    private boolean stopRequested;
    private boolean stopped;

    public StandInServer(File folder, String version) {
        this.version = version;
        this.pluginsFolder = new File(folder, "plugins");
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        // Log lines and messages share one stream, so the console shows them in order.
        System.setErr(System.out);
        StandInServer server = new StandInServer(new File("."), System.getProperty("paper.version", "1.21.4"));
        LOGGER.info("Starting the Paper stand-in " + server.getBukkitVersion());
        server.loadPlugins();
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = console.readLine()) != null) {
            try {
                server.console(line);
            } catch (RuntimeException exception) {
                LOGGER.log(Level.WARNING, "Console line failed: " + line, exception);
            }
        }
        server.shutdown();
    }

    /**
     * Loads every plugins/*.jar in name order, refusing one whose api-version is newer than this
     * server or whose main class is not in the jar.
     */
    public void loadPlugins() {
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Jars load in case-insensitive file-name order with no regard to depend, softdepend or
        // loadbefore, which Bukkit uses to order loading.
        Arrays.sort(jars, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File jar : jars) {
            try {
                loadJar(jar);
            } catch (Exception exception) {
                LOGGER.severe("Could not load plugins/" + jar.getName() + ": " + exception.getMessage());
            }
        }
    }

    private void loadJar(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile jarFile = new JarFile(jar)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");
            if (pluginYml == null) {
                throw new IllegalStateException("the jar has no plugin.yml");
            }
            try (InputStream input = jarFile.getInputStream(pluginYml)) {
                description = new PluginDescriptionFile(input);
            }
            String apiVersion = description.getAPIVersion();
            if (apiVersion != null && isNewerThanServer(apiVersion)) {
                throw new IllegalStateException("api-version " + apiVersion + " is newer than this server's " + version);
            }
            if (jarFile.getJarEntry(description.getMain().replace('.', '/') + ".class") == null) {
                throw new IllegalStateException("main class " + description.getMain() + " is not in the jar");
            }
        }
        URLClassLoader classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) classLoader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        loadPlugin(plugin, description);
    }

    /**
     * Compares major.minor; "1.21" is not newer than "1.21.4".
     */
    private boolean isNewerThanServer(String apiVersion) {
        String[] api = apiVersion.split("\\.");
        String[] server = version.split("\\.");
        for (int i = 0; i < 2; i++) {
            int apiPart = i < api.length ? Integer.parseInt(api[i]) : 0;
            int serverPart = i < server.length ? Integer.parseInt(server[i]) : 0;
            if (apiPart != serverPart) {
                return apiPart > serverPart;
            }
        }
        return false;
    }

    /**
     * Adds a plug-in with the data folder plugins/&lt;name&gt; and registers its commands.
     */
    public void loadPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        pluginManager.add(plugin);
        description.getCommands().forEach((name, settings) -> {
            Object usage = settings.get("usage");
            RegisteredCommand command = new RegisteredCommand(plugin, name, usage == null ? "/<command>" : String.valueOf(usage));
            // A later command or alias with the same label replaces the earlier one here, whereas
            // Bukkit keeps the first and leaves the later one reachable only under its
            // plug-in-name prefix.
            commands.put(name.toLowerCase(Locale.ROOT), command);
            Object aliases = settings.get("aliases");
            List<?> aliasList = aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases);
            for (Object alias : aliasList) {
                commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
        });
        LOGGER.info("Loaded " + description.getName() + " v" + description.getVersion());
    }

    /**
     * Enables the loaded plug-ins in load order; a stop asked for meanwhile happens afterwards.
     */
    public void start() {
        // Every plug-in is enabled in this one pass whatever its load: setting, whereas the server
        // enables STARTUP plug-ins before the worlds load and the rest after.
        pluginManager.plugins().forEach(pluginManager::enablePlugin);
        starting = false;
        LOGGER.info("Done");
        if (stopRequested) {
            shutdown();
        }
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1]);
            case "quit" -> quit(words[1]);
            case "chat" -> chat(words[1], words.length > 2 ? words[2] : "");
            case "enable" -> pluginManager.enablePlugin(pluginManager.getPlugin(words[1]));
            case "disable" -> pluginManager.disablePlugin(pluginManager.getPlugin(words[1]));
            default -> dispatchCommand(consoleSender, line.trim());
        }
    }

    public void join(String name) {
        pluginManager.callEvent(new PlayerJoinEvent(players.computeIfAbsent(name, StandInPlayer::new)));
    }

    public void quit(String name) {
        Player player = players.remove(name);
        if (player != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    /**
     * Text that starts with / fires PlayerCommandPreprocessEvent and then, unless cancelled, runs
     * the command as the player.
     */
    public void chat(String name, String text) {
        Player player = players.computeIfAbsent(name, StandInPlayer::new);
        // Plain text is only printed and fires no chat event, unlike the server, which fires one
        // for each chat message.
        if (!text.startsWith("/")) {
            System.out.println("<" + name + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        if (label.equals("stop") || label.equals("restart")) {
            shutdown();
            return true;
        }
        RegisteredCommand command = commands.get(label);
        if (command == null || !command.plugin().isEnabled()) {
            sender.sendMessage("Unknown command");
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!command.plugin().onCommand(sender, new Command(command.name()), label, args)) {
            sender.sendMessage(command.usage().replace("<command>", label));
        }
        return true;
    }

    /**
     * Disables every plug-in in reverse load order and ends the server; asked for during start-up,
     * once start-up is over.
     */
    @Override
    public void shutdown() {
        if (starting) {
            stopRequested = true;
            return;
        }
        if (stopped) {
            return;
        }
        stopped = true;
        List<JavaPlugin> loaded = pluginManager.plugins();
        for (int i = loaded.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(loaded.get(i));
        }
        LOGGER.info("Server stopped");
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public String getBukkitVersion() {
        return version + "-R0.1-SNAPSHOT";
    }

    @Override
    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    private record RegisteredCommand(JavaPlugin plugin, String name, String usage) {
    }

    private static final class ConsoleSender implements CommandSender {

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }
    }
}
