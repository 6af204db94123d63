/*
 * Summarizes one patch run over plugin jars: the jars scanned and how many were plugins, the
 * plugins patched or skipped, errors, and a note.
 */
package dev.example.supportextender.integration.apipatch;

import java.util.List;

public record PluginApiPatchResult(
    String targetApiVersion,
    int scannedJarCount,
    int pluginJarCount,
    List<String> patchedPlugins,
    List<String> skippedPlugins,
    List<String> errors,
    boolean enabled,
    String note
) {
    /**
     * Builds the result for a run that did not happen: zero counts, empty lists, enabled false,
     * and the reason as the note.
     */
    public static PluginApiPatchResult disabled(String targetApiVersion, String reason) {
        return new PluginApiPatchResult(
            targetApiVersion,
            0,
            0,
            List.of(),
            List.of(),
            List.of(),
            false,
            reason
        );
    }

    /**
     * Counts come from the list sizes, so they always match the plugins named.
     */
    public int patchedCount() {
        return patchedPlugins.size();
    }

    public int skippedCount() {
        return skippedPlugins.size();
    }
}
