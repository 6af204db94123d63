package dev.example.supportextender.integration.baseplugin;

import java.util.List;
import java.util.Locale;

/**
 * Version-specific fallback candidates for a plugin profile.
 *
 * @param pluginVersion normalized plugin version key
 * @param modernMethodCandidates preferred modern callback names
 * @param legacyMethodCandidates preferred legacy callback names
 */
public record VersionMethodMapping(
    String pluginVersion,
    List<String> modernMethodCandidates,
    List<String> legacyMethodCandidates
) {
    public static final String UNKNOWN_VERSION_KEY = "unknown";

    /**
     * Build a normalized mapping from loose user config values.
     */
    public static VersionMethodMapping fromRaw(String pluginVersionRaw,
                                               List<String> modernMethodCandidatesRaw,
                                               List<String> legacyMethodCandidatesRaw,
                                               List<String> fallbackModernMethodCandidates,
                                               List<String> fallbackLegacyMethodCandidates) {
        String versionKey = normalizeVersionKey(pluginVersionRaw);
        List<String> modernMethodCandidates = BridgeSettings.sanitizeList(
                modernMethodCandidatesRaw,
                fallbackModernMethodCandidates
        );
        List<String> legacyMethodCandidates = BridgeSettings.sanitizeList(
                legacyMethodCandidatesRaw,
                fallbackLegacyMethodCandidates
        );
        return new VersionMethodMapping(versionKey, modernMethodCandidates, legacyMethodCandidates);
    }

    /**
     * Check if this mapping applies to given runtime plugin version.
     *
     * @param pluginVersionRaw runtime plugin version
     * @return true when key matches normalized version
     */
    public boolean matchesVersion(String pluginVersionRaw) {
        // Both sides compare as normalized keys. fromRaw stores pluginVersion already normalized.
        return pluginVersion.equals(normalizeVersionKey(pluginVersionRaw));
    }

    /**
     * Normalize plugin version into a deterministic key.
     *
     * @param rawVersion original runtime plugin version (may be null)
     * @return normalized version key
     */
    public static String normalizeVersionKey(String rawVersion) {
        // A version that parses to a non-zero value uses its canonical form as the key, so
        // differently written forms of the same version share one mapping.
        SemanticVersion parsed = SemanticVersion.parse(rawVersion);
        if (!parsed.isZero()) {
            return parsed.toString();
        }
        // Null or blank versions all share the single "unknown" key.
        if (rawVersion == null || rawVersion.isBlank()) {
            return UNKNOWN_VERSION_KEY;
        }
        // Otherwise the raw text, trimmed and lowercased, is the key.
        return rawVersion.trim().toLowerCase(Locale.ROOT);
    }
}
