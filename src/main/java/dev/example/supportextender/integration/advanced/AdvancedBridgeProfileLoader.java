/*
 * Reads the advancedPluginProfiles list from a Bukkit configuration and turns each usable map into
 * AdvancedBridgeSettings. Entries that are null or lack a non-blank pluginName are skipped, and
 * aliases and hooks are coerced to clean lists. A profile whose plugin names match one seen
 * earlier is dropped, so the first one in config order wins. The result is an unmodifiable list,
 * and it is empty when the section is absent or empty.
 */
package dev.example.supportextender.integration.advanced;

import dev.example.supportextender.integration.baseplugin.BridgeProfileLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

public final class AdvancedBridgeProfileLoader {
    private AdvancedBridgeProfileLoader() {
    }

    public static List<AdvancedBridgeSettings> load(FileConfiguration config) {
        List<Map<?, ?>> rawProfiles = config.getMapList("advancedPluginProfiles");
        if (rawProfiles == null || rawProfiles.isEmpty()) {
            return List.of();
        }

        Map<String, AdvancedBridgeSettings> deduplicated = new LinkedHashMap<>();
        for (Map<?, ?> rawProfile : rawProfiles) {
            if (rawProfile == null) {
                continue;
            }
            String pluginName = asString(rawProfile.get("pluginName"));
            if (pluginName == null || pluginName.isBlank()) {
                continue;
            }
            List<String> aliases = asStringList(rawProfile.get("aliases"));
            List<Map<?, ?>> hooks = asMapList(rawProfile.get("hooks"));
            AdvancedBridgeSettings settings = AdvancedBridgeSettings.fromRaw(pluginName, aliases, hooks);
            // putIfAbsent keeps the earliest profile for a key, so a second profile that lists the
            // same plugin and aliases in another order maps to the same key and is ignored.
            deduplicated.putIfAbsent(deduplicationKey(settings), settings);
        }
        return List.copyOf(deduplicated.values());
    }

    /**
     * Each candidate name is normalized, then the results are sorted and joined with '|'. The key
     * therefore depends on the names alone, not on which one is the main name or on the order of
     * the aliases.
     */
    private static String deduplicationKey(AdvancedBridgeSettings settings) {
        return settings.pluginNameCandidates().stream()
                .map(BridgeProfileLoader::normalizedPluginKey)
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.joining("|"));
    }

    private static String asString(Object raw) {
        if (raw == null) {
            return null;
        }
        return String.valueOf(raw).trim();
    }

    /**
     * A value that is not a list gives an empty list. Null elements and elements that trim to
     * empty are dropped, and the rest are turned into text with String.valueOf.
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

    private static List<Map<?, ?>> asMapList(Object raw) {
        if (raw instanceof List<?> rawList) {
            List<Map<?, ?>> values = new ArrayList<>(rawList.size());
            for (Object value : rawList) {
                if (value instanceof Map<?, ?> map) {
                    values.add(map);
                }
            }
            return values;
        }
        return List.of();
    }
}
