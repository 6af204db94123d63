// Stand-in of the Paper server API (stubs/): only what zSupportExtender calls, not the real server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();

    /**
     * The running version, e.g. "1.21.4-R0.1-SNAPSHOT".
     */
    String getBukkitVersion();

    CommandSender getConsoleSender();

    /**
     * Runs a command line without its slash; false when no command has that name.
     */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    void shutdown();
}
