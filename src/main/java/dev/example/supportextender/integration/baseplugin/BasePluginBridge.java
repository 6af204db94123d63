/*
 * Contract for adapters that forward a player join into the target plugin. statusLine reports the
 * adapter name, the target version and whether the adapter is active.
 */
package dev.example.supportextender.integration.baseplugin;

import org.bukkit.entity.Player;

public interface BasePluginBridge {

    String adapterName();

    String targetVersion();

    boolean isAvailable();

    void onPlayerJoin(Player player);

    default String statusLine() {
        return adapterName() + " (" + targetVersion() + ", " + (isAvailable() ? "active" : "inactive") + ")";
    }
}
