/*
 * Turns the configuration into a list of BridgeSettings, one per target plugin. Shared fallbacks
 * (the modern cutoff and both method lists) are read first and passed into every profile. When
 * pluginProfiles is missing or empty, or no entry has a usable name, the single-target top-level
 * keys are read instead, so the result is never empty. Profiles whose name candidates match as a
 * case-insensitive set are collapsed into the first one.
 */
package dev.example.supportextender.integration.baseplugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

public final class BridgeProfileLoader {

    private BridgeProfileLoader() {
    }

    public static List<BridgeSettings> load(FileConfiguration config) {
        // An unparsed or zero version leaves the built-in cutoff in place.
        SemanticVersion fallbackModernCutoff =
            parseVersion(config.getString("defaultModernApiMinVersion"), BridgeSettings.DEFAULT_MODERN_CUTOFF);
        List<String> fallbackModernMethods =
            BridgeSettings.sanitizeList(config.getStringList("defaultModernMethodCandidates"), BridgeSettings.DEFAULT_METHODS);
        List<String> fallbackLegacyMethods =
            BridgeSettings.sanitizeList(config.getStringList("defaultLegacyMethodCandidates"), BridgeSettings.DEFAULT_METHODS);

        List<Map<?, ?>> rawProfiles = config.getMapList("pluginProfiles");
        // With no profiles, the top-level single-target keys describe the only bridge.
        if (rawProfiles == null || rawProfiles.isEmpty()) {
            return List.of(BridgeSettings.fromRaw(
                config.getString("targetPluginName"),
                config.getStringList("targetPluginAliases"),
                config.getString("modernApiMinVersion"),
                config.getStringList("modernMethodCandidates"),
                config.getStringList("legacyMethodCandidates"),
                config.getMapList("versionMappings"),
                fallbackModernCutoff,
                fallbackModernMethods,
                fallbackLegacyMethods
            ));
        }

        Map<String, BridgeSettings> deduplicated = new LinkedHashMap<>();
        for (Map<?, ?> rawProfile : rawProfiles) {
            // Null entries are skipped. So are entries without a non-blank pluginName, because
            // fromRaw would default a blank name to DEFAULT_TARGET_PLUGIN and make the profile
            // target that plugin unintentionally.
            if (rawProfile == null) {
                continue;
            }

            String pluginName = asString(rawProfile.get("pluginName"));
            if (pluginName == null || pluginName.isBlank()) {
                continue;
            }

            // Raw map values are converted leniently. Non-list values become empty lists, which
            // fromRaw then replaces with the fallbacks.
            List<String> pluginAliases = asStringList(rawProfile.get("aliases"));
            String modernApiMinVersion = asString(rawProfile.get("modernApiMinVersion"));
            List<String> modernMethodCandidates = asStringList(rawProfile.get("modernMethodCandidates"));
            List<String> legacyMethodCandidates = asStringList(rawProfile.get("legacyMethodCandidates"));
            List<Map<?, ?>> versionMappings = asMapList(rawProfile.get("versionMappings"));

            BridgeSettings settings = BridgeSettings.fromRaw(
                pluginName,
                pluginAliases,
                modernApiMinVersion,
                modernMethodCandidates,
                legacyMethodCandidates,
                versionMappings,
                fallbackModernCutoff,
                fallbackModernMethods,
                fallbackLegacyMethods
            );

            // putIfAbsent keeps the first profile for each key. For example, a profile named Foo
            // with alias Bar and a later one named bar with alias foo both key to "bar|foo", so
            // the later one is dropped.
            deduplicated.putIfAbsent(deduplicationKey(settings), settings);
        }

        // Reached when every entry was null or nameless; falls back to the top-level keys as
        // above.
        if (deduplicated.isEmpty()) {
            return List.of(BridgeSettings.fromRaw(
                config.getString("targetPluginName"),
                config.getStringList("targetPluginAliases"),
                config.getString("modernApiMinVersion"),
                config.getStringList("modernMethodCandidates"),
                config.getStringList("legacyMethodCandidates"),
                config.getMapList("versionMappings"),
                fallbackModernCutoff,
                fallbackModernMethods,
                fallbackLegacyMethods
            ));
        }

        // Returns an unmodifiable copy in configuration order.
        return List.copyOf(deduplicated.values());
    }

    /**
     * Lowercases with Locale.ROOT and does not trim. A null name maps to an empty key.
     */
    public static String normalizedPluginKey(String pluginName) {
        if (pluginName == null) {
            return "";
        }
        return pluginName.toLowerCase(Locale.ROOT);
    }

    /**
     * String.valueOf turns YAML numbers such as 2 or 1.5 into text. Null stays null so that
     * fromRaw can apply its default.
     */
    private static String asString(Object raw) {
        if (raw == null) {
            return null;
        }
        return String.valueOf(raw).trim();
    }

    /**
     * Trims entries and drops null or blank ones. Any non-list value yields an empty immutable
     * list.
     */
    private static List<String> asStringList(Object raw) {
        if (raw instanceof List<?> rawList) {
            List<String> values = new ArrayList<>(rawList.size());
            for (Object value : rawList) {
                if (value == null) {
                    continue;
                }
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()) {
                    values.add(text);
                }
            }
            return values;
        }
        return List.of();
    }

    /**
     * Keeps only the map elements of a list and ignores strings, numbers and nulls.
     */
    private static List<Map<?, ?>> asMapList(Object raw) {
        if (raw instanceof List<?> rawList) {
            List<Map<?, ?>> values = new ArrayList<>(rawList.size());
            for (Object item : rawList) {
                if (item instanceof Map<?, ?> map) {
                    values.add(map);
                }
            }
            return values;
        }
        return List.of();
    }

    private static SemanticVersion parseVersion(String rawValue, SemanticVersion fallback) {
        SemanticVersion parsed = SemanticVersion.parse(rawValue);
        // A zero parse result counts as unusable and yields the supplied fallback.
        return parsed.isZero() ? fallback : parsed;
    }

    /**
     * Sorting makes the key independent of alias order, and lowercasing makes it case-insensitive.
     */
    private static String deduplicationKey(BridgeSettings settings) {
        return settings.pluginNameCandidates().stream()
            .map(BridgeProfileLoader::normalizedPluginKey)
            .sorted(Comparator.naturalOrder())
            .collect(Collectors.joining("|"));
    }
}
