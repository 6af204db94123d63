/*
 * Pairs a plugin name with its bridge, delegating activity checks and prefixing the bridge's
 * status line with that name.
 */
package dev.example.supportextender.integration.baseplugin;

public record BridgeBinding(
    String pluginName,
    BasePluginBridge bridge
) {

    public boolean isActive() {
        return bridge.isAvailable();
    }

    public String statusLine() {
        return pluginName + ": " + bridge.statusLine();
    }
}
