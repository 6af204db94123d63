// Stand-in of the Paper server (stubs/): the host part, written for zSupportExtender; not the real server.
package dev.example.paperstub;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * An online player with the offline-mode UUID of its name; messages go to the console.
 */
public final class StandInPlayer implements Player {
    private final String name;
    private final UUID uniqueId;

    public StandInPlayer(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }
}
