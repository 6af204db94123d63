/*
 * Builds one bridge profile from raw config pieces: a main plugin name, aliases and hook maps. A
 * blank main name falls back to DEFAULT_TARGET_PLUGIN. The ordered candidate list starts with the
 * main name, followed by the cleaned aliases with exact duplicates removed. Hook maps are parsed
 * into AdvancedHookDefinition values. When none survive, a single join hook is used instead, with
 * the PLAYER signature and three join method names, so a profile built here always has at least
 * one hook.
 */
package dev.example.supportextender.integration.advanced;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public record AdvancedBridgeSettings(
        String targetPluginName,
        List<String> pluginNameCandidates,
        List<AdvancedHookDefinition> hooks
) {
    public static final String DEFAULT_TARGET_PLUGIN = "BasePlugin";

    public static AdvancedBridgeSettings fromRaw(String pluginNameRaw, List<String> aliasesRaw, List<Map<?, ?>> hooksRaw) {
        String pluginName = normalize(pluginNameRaw, DEFAULT_TARGET_PLUGIN);
        List<String> aliases = sanitizeList(aliasesRaw, List.of());
        // For example, name ' Foo ' with aliases ['Foo', 'Bar'] gives targetPluginName 'Foo' and
        // candidates ['Foo', 'Bar']. distinct compares case-sensitively, so 'foo' would stay as a
        // separate candidate.
        List<String> pluginNameCandidates = Stream.concat(Stream.of(pluginName), aliases.stream())
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .toList();

        List<AdvancedHookDefinition> hooks = parseHooks(hooksRaw);

        if (hooks.isEmpty()) {
            hooks = List.of(
                    AdvancedHookDefinition.fromRaw(
                            AdvancedHookEvent.PLAYER_JOIN,
                            AdvancedHookSignature.PLAYER.name(),
                            List.of("onPlayerJoin", "handleJoin", "trackJoin")
                    )
            );
        }
        return new AdvancedBridgeSettings(pluginName, pluginNameCandidates, hooks);
    }

    /**
     * Null maps are skipped, and so are entries whose event text does not resolve to an event.
     * Signature and methodCandidates are passed through raw, so AdvancedHookDefinition.fromRaw
     * supplies per-event defaults for missing or unknown values.
     */
    private static List<AdvancedHookDefinition> parseHooks(List<Map<?, ?>> hooksRaw) {
        if (hooksRaw == null || hooksRaw.isEmpty()) {
            return List.of();
        }
        List<AdvancedHookDefinition> hooks = new ArrayList<>(hooksRaw.size());
        for (Map<?, ?> rawHook : hooksRaw) {
            if (rawHook == null) {
                continue;
            }
            AdvancedHookEvent event = AdvancedHookEvent.fromRaw(asString(rawHook.get("event")));
            if (event == null) {
                continue;
            }
            hooks.add(AdvancedHookDefinition.fromRaw(
                    event,
                    asString(rawHook.get("signature")),
                    asStringList(rawHook.get("methodCandidates"))
            ));
        }
        return hooks;
    }

    private static String asString(Object raw) {
        if (raw == null) {
            return null;
        }
        return String.valueOf(raw).trim();
    }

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

    private static String normalize(String value, String defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return value.trim();
    }

    /**
     * Trims each value and drops empties and repeats. When nothing is left, it returns the
     * defaults list itself.
     */
    private static List<String> sanitizeList(List<String> values, List<String> defaults) {
        List<String> safeValues = values == null ? List.of() : values;
        List<String> sanitized = safeValues.stream()
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .distinct()
                .toList();
        return sanitized.isEmpty() ? defaults : sanitized;
    }
}
