package dev.example.supportextender.listener;

import dev.example.supportextender.SupportExtenderPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Forwards player joins to the plugin.
 */
public final class JoinForwardListener implements Listener {
    private final SupportExtenderPlugin plugin;

    public JoinForwardListener(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Forwards a player join to both the regular and the advanced join hooks.
     *
     * @param event join event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The regular join hook always runs before the advanced one, at MONITOR priority, after
        // other handlers.
        this.plugin.forwardJoin(event.getPlayer());
        this.plugin.forwardAdvancedJoin(event.getPlayer());
    }
}
