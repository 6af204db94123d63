// Stand-in of the Paper server API (stubs/): only what zSupportExtender calls, not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base class of a plug-in's main class. The server calls init once, before the plug-in is enabled.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        String prefix = "[" + description.getName() + "] ";
        // Every line this logger writes shows the plug-in's name.
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord logRecord) {
                logRecord.setMessage(prefix + logRecord.getMessage());
                super.log(logRecord);
            }
        };
        this.logger.setParent(Logger.getLogger(""));
    }

    @Override
    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Calls onEnable or onDisable when the state changes.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /**
     * plugins/&lt;name&gt;/config.yml, read once; empty when the file is absent.
     */
    public FileConfiguration getConfig() {
        // Unlike Bukkit, whose getConfig also uses the plug-in's shipped config.yml as defaults,
        // this stub reads only the file on disk, so a key missing there gives the getter's default
        // or null instead of the shipped value.
        if (config == null) {
            config = new YamlConfiguration();
            File file = new File(dataFolder, "config.yml");
            if (file.exists()) {
                try {
                    config.load(file);
                } catch (IOException | RuntimeException exception) {
                    logger.log(Level.SEVERE, "Could not load " + file, exception);
                }
            }
        }
        return config;
    }

    /**
     * Copies the config.yml that the plug-in ships into its data folder, unless one is there.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream shipped = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // A plug-in that ships no config.yml is skipped silently here, while Bukkit's
            // saveDefaultConfig throws IllegalArgumentException in that case.
            if (shipped != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(shipped, file.toPath());
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + file, exception);
        }
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            Files.createDirectories(dataFolder.toPath());
            getConfig().save(file);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + file, exception);
        }
    }
}
