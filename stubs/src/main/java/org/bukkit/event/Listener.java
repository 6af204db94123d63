// Stand-in of the Paper server API (stubs/): only what zSupportExtender calls, not the real server.
package org.bukkit.event;

/**
 * Marks a class whose {@link EventHandler} methods the plugin manager registers.
 */
public interface Listener {
}
