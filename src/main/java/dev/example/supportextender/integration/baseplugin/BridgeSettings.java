/*
 * Holds the resolved configuration for one target plugin and chooses which method names the
 * adapters look for. fromRaw normalizes raw config values and applies caller-supplied fallbacks
 * for the cutoff and the method lists. Version mappings are given this profile's own lists as
 * their fallbacks. When a bridge is created, the plugin's version string is checked against the
 * mappings in order, and the first match overrides both candidate lists; with no match, the
 * profile-level lists apply.
 */
package dev.example.supportextender.integration.baseplugin;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.bukkit.configuration.file.FileConfiguration;

public record BridgeSettings(
    String targetPluginName,
    List<String> pluginNameCandidates,
    SemanticVersion modernApiMinVersion,
    List<String> modernMethodCandidates,
    List<String> legacyMethodCandidates,
    List<VersionMethodMapping> versionMappings
) {
    public static final String DEFAULT_TARGET_PLUGIN = "BasePlugin";
    /**
     * Built-in modern cutoff 1.21.10, used when the configuration supplies no usable version.
     */
    public static final SemanticVersion DEFAULT_MODERN_CUTOFF = new SemanticVersion(1, 21, 10);
    /**
     * Fallback method names for both adapters whenever a candidate list would otherwise end up
     * empty.
     */
    public static final List<String> DEFAULT_METHODS = List.of("onPlayerJoin", "handleJoin", "trackJoin");

    /**
     * Reads the top-level single-target keys but uses the built-in constants as fallbacks, not the
     * configured default* keys that BridgeProfileLoader honours.
     */
    public static BridgeSettings fromConfig(FileConfiguration config) {
        return fromRaw(
            config.getString("targetPluginName"),
            config.getStringList("targetPluginAliases"),
            config.getString("modernApiMinVersion"),
            config.getStringList("modernMethodCandidates"),
            config.getStringList("legacyMethodCandidates"),
            config.getMapList("versionMappings"),
            DEFAULT_MODERN_CUTOFF,
            DEFAULT_METHODS,
            DEFAULT_METHODS
        );
    }

    public static BridgeSettings fromRaw(
        String pluginNameRaw,
        List<String> pluginAliasesRaw,
        String modernApiMinVersionRaw,
        List<String> modernMethodCandidatesRaw,
        List<String> legacyMethodCandidatesRaw,
        List<?> versionMappingsRaw,
        SemanticVersion fallbackModernApiMinVersion,
        List<String> fallbackModernMethodCandidates,
        List<String> fallbackLegacyMethodCandidates
    ) {
        // A missing or blank name targets DEFAULT_TARGET_PLUGIN.
        String pluginName = normalize(pluginNameRaw, DEFAULT_TARGET_PLUGIN);
        List<String> aliasCandidates = sanitizeList(pluginAliasesRaw, List.of());
        // The primary name comes first, followed by the aliases, with duplicates removed: name Foo
        // with aliases [Foo, Bar] gives [Foo, Bar]. distinct is case-sensitive, so an alias foo
        // would stay as a separate candidate.
        List<String> pluginNameCandidates = Stream.concat(
                Stream.of(pluginName),
                aliasCandidates.stream()
            )
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .distinct()
            .toList();

        // A blank raw version is replaced by the fallback's text before parsing. If the result is
        // still zero, the fallback object itself is used.
        SemanticVersion modernApiMinVersion =
            SemanticVersion.parse(normalize(modernApiMinVersionRaw, normalizeVersion(fallbackModernApiMinVersion)));
        if (modernApiMinVersion.isZero()) {
            modernApiMinVersion = fallbackModernApiMinVersion;
        }

        // Empty or missing lists take the caller's fallbacks, and sanitizeList substitutes
        // DEFAULT_METHODS when a fallback is also empty.
        List<String> modernMethodCandidates = sanitizeList(modernMethodCandidatesRaw, fallbackModernMethodCandidates);
        List<String> legacyMethodCandidates = sanitizeList(legacyMethodCandidatesRaw, fallbackLegacyMethodCandidates);

        // Mappings are given this profile's already-sanitized lists as their fallback candidates.
        List<VersionMethodMapping> versionMappings = parseVersionMappings(
            versionMappingsRaw,
            modernMethodCandidates,
            legacyMethodCandidates
        );

        return new BridgeSettings(
            pluginName,
            pluginNameCandidates,
            modernApiMinVersion,
            modernMethodCandidates,
            legacyMethodCandidates,
            versionMappings
        );
    }

    /**
     * Returns the first matching mapping's modern list, or the profile's own list when no mapping
     * matches.
     */
    public List<String> resolveModernMethodCandidates(String pluginVersionRaw) {
        return findVersionMapping(pluginVersionRaw)
            .map(VersionMethodMapping::modernMethodCandidates)
            .orElse(modernMethodCandidates);
    }

    public List<String> resolveLegacyMethodCandidates(String pluginVersionRaw) {
        return findVersionMapping(pluginVersionRaw)
            .map(VersionMethodMapping::legacyMethodCandidates)
            .orElse(legacyMethodCandidates);
    }

    public boolean hasVersionSpecificMapping(String pluginVersionRaw) {
        return findVersionMapping(pluginVersionRaw).isPresent();
    }

    /**
     * Scans in configuration order, so when several mappings match the version, the earliest one
     * wins.
     */
    private Optional<VersionMethodMapping> findVersionMapping(String pluginVersionRaw) {
        for (VersionMethodMapping mapping : versionMappings) {
            if (mapping.matchesVersion(pluginVersionRaw)) {
                return Optional.of(mapping);
            }
        }
        return Optional.empty();
    }

    private static List<VersionMethodMapping> parseVersionMappings(
        List<?> rawMappings,
        List<String> fallbackModernMethodCandidates,
        List<String> fallbackLegacyMethodCandidates
    ) {
        // A null or empty list means there are no version-specific overrides.
        if (rawMappings == null || rawMappings.isEmpty()) {
            return List.of();
        }

        // Non-map entries are ignored. Each map's pluginVersion and candidate lists are read
        // leniently.
        return rawMappings.stream()
            .filter(map -> map instanceof Map<?, ?>)
            .map(raw -> (Map<?, ?>) raw)
            .map(mapping -> VersionMethodMapping.fromRaw(
                readString(mapping.get("pluginVersion")),
                readStringList(mapping.get("modernMethodCandidates")),
                readStringList(mapping.get("legacyMethodCandidates")),
                fallbackModernMethodCandidates,
                fallbackLegacyMethodCandidates
            ))
            .toList();
    }

    private static String readString(Object rawValue) {
        if (rawValue == null) {
            return null;
        }
        return String.valueOf(rawValue).trim();
    }

    /**
     * Unlike sanitizeList, this does not deduplicate or apply defaults. Any non-list value yields
     * an empty list.
     */
    private static List<String> readStringList(Object rawValue) {
        if (rawValue instanceof List<?> rawList) {
            return rawList.stream()
                .filter(entry -> entry != null)
                .map(String::valueOf)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
        }
        return List.of();
    }

    /**
     * A null or zero version is rendered as the built-in cutoff's text, so normalize receives that
     * text as its default.
     */
    private static String normalizeVersion(SemanticVersion version) {
        if (version == null || version.isZero()) {
            return DEFAULT_MODERN_CUTOFF.toString();
        }
        return version.toString();
    }

    /**
     * Blank counts as missing: whitespace-only input returns the default, and other values come
     * back trimmed.
     */
    static String normalize(String value, String defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return value.trim();
    }

    /**
     * Trims and deduplicates entries and drops empty ones. If nothing remains, the defaults are
     * returned, and a null or empty defaults list becomes DEFAULT_METHODS. For example, [" a ",
     * "a", ""] gives [a], and [" "] with defaults [] gives DEFAULT_METHODS.
     */
    static List<String> sanitizeList(List<String> values, List<String> defaults) {
        List<String> safeDefaults = defaults == null || defaults.isEmpty() ? DEFAULT_METHODS : defaults;
        List<String> safeValues = values == null ? List.of() : values;
        List<String> sanitized = safeValues.stream()
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .distinct()
            .toList();
        return sanitized.isEmpty() ? safeDefaults : sanitized;
    }
}
