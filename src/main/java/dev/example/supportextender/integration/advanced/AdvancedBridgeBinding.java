/*
 * Pairs a plugin name with its bridge, taking availability from the bridge and prefixing the
 * bridge's status line with the name.
 */
package dev.example.supportextender.integration.advanced;

public record AdvancedBridgeBinding(
        String pluginName,
        AdvancedPluginBridge bridge
) {
    public boolean isActive() {
        return bridge.isAvailable();
    }

    public String statusLine() {
        return pluginName + ": " + bridge.statusLine();
    }
}
