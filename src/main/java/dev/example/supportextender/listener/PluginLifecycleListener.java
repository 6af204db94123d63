package dev.example.supportextender.listener;

import dev.example.supportextender.SupportExtenderPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

/**
 * Reloads bridges when watched plugins enable or disable.
 */
public final class PluginLifecycleListener implements Listener {
    private final SupportExtenderPlugin plugin;

    public PluginLifecycleListener(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reloads bridges when a watched plugin is enabled.
     *
     * @param event plugin-enable event
     */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // Any watched plugin enabling or disabling reloads every bridge, not only the one tied to
        // that plugin.
        if (this.plugin.watchesPlugin(event.getPlugin().getName())) {
            this.plugin.reloadAllBridges();
        }
    }

    /**
     * Reloads bridges when a watched plugin is disabled.
     *
     * @param event plugin-disable event
     */
    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Disabling a watched plugin triggers the same full reload as enabling one.
        if (this.plugin.watchesPlugin(event.getPlugin().getName())) {
            this.plugin.reloadAllBridges();
        }
    }
}
