/*
 * Carries counts of scanned plugins, added or updated profiles and added hooks, the changed plugin
 * names, and a config-changed flag.
 */
package dev.example.supportextender.integration.advanced;

import java.util.List;

public record AdvancedAutoMapResult(
        int scannedPluginCount,
        int addedProfileCount,
        int updatedProfileCount,
        int addedHookCount,
        List<String> changedPluginNames,
        boolean changedConfig
) {}
