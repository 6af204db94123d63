// Stand-in of the Paper server API (stubs/): only what zSupportExtender calls, not the real server.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
