/*
 * Immutable tally of scanned plugins, added or updated profiles, added version mappings, changed
 * plugin names and whether config changed.
 */
package dev.example.supportextender.integration.baseplugin;

import java.util.List;

public record AutoMapResult(
    int scannedPluginCount,
    int addedProfileCount,
    int updatedProfileCount,
    int addedVersionMappingCount,
    List<String> changedPluginNames,
    boolean changedConfig
) {
}
