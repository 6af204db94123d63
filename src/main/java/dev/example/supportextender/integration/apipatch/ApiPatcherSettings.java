/*
 * Reads the apiPatcher section of the plugin configuration into an immutable settings record,
 * using defaults for missing keys.
 */
package dev.example.supportextender.integration.apipatch;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

public record ApiPatcherSettings(
    boolean enabled,
    boolean backupOriginalJar,
    boolean runOnStartup,
    boolean restartAfterStartupPatch,
    boolean restartAfterPatchCommand,
    Set<String> excludeJarNameContains
) {
    public static ApiPatcherSettings fromConfig(FileConfiguration config) {
        boolean enabled = config.getBoolean("apiPatcher.enabled", true);
        boolean backupOriginalJar = config.getBoolean("apiPatcher.backupOriginalJar", true);
        boolean runOnStartup = config.getBoolean("apiPatcher.runOnStartup", true);
        boolean restartAfterStartupPatch = config.getBoolean("apiPatcher.restartAfterStartupPatch", true);
        // Unlike the other flags, this one defaults to false.
        boolean restartAfterPatchCommand = config.getBoolean("apiPatcher.restartAfterPatchCommand", false);
        List<String> configuredExcludes = config.getStringList("apiPatcher.excludeJarNameContains");
        // Entries are trimmed and lower-cased with Locale.ROOT, null or blank ones are skipped,
        // and duplicates merge; for example, " Foo " and "foo" become one "foo".
        Set<String> excludes = configuredExcludes.stream()
            .map(value -> value == null ? "" : value.trim().toLowerCase(Locale.ROOT))
            .filter(value -> !value.isEmpty())
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // Added after the configured entries, so this name is excluded even when the config list
        // is empty or missing.
        excludes.add("zsupportextender");
        return new ApiPatcherSettings(
            enabled,
            backupOriginalJar,
            runOnStartup,
            restartAfterStartupPatch,
            restartAfterPatchCommand,
            Set.copyOf(excludes)
        );
    }
}
