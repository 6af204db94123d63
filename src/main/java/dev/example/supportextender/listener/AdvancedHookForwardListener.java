package dev.example.supportextender.listener;

import dev.example.supportextender.SupportExtenderPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Forwards advanced-hook session events to the plugin.
 */
public final class AdvancedHookForwardListener implements Listener {
    private final SupportExtenderPlugin plugin;

    public AdvancedHookForwardListener(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Forwards player quit events to the plugin's advanced hooks.
     *
     * @param event quit event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // MONITOR runs after all other handlers. Quit events cannot be cancelled, so every quit is
        // forwarded.
        this.plugin.forwardAdvancedQuit(event.getPlayer());
    }

    /**
     * Forwards player command events to the plugin's advanced hooks.
     *
     * @param event preprocess-command event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Commands cancelled by an earlier handler are not forwarded. The message still includes
        // its leading slash.
        this.plugin.forwardAdvancedCommand(event.getPlayer(), event.getMessage());
    }
}
