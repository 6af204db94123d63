// Stand-in of the Paper server API (stubs/): only what zSupportExtender calls, not the real server.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);
}
