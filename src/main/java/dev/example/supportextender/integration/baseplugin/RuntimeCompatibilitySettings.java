package dev.example.supportextender.integration.baseplugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Additional runtime compatibility constraints from the plugin config.
 *
 * @param minPaperVersion minimum Paper runtime version
 * @param maxTestedPaperVersion highest tested Paper runtime version
 */
public record RuntimeCompatibilitySettings(SemanticVersion minPaperVersion, SemanticVersion maxTestedPaperVersion) {
    private static final SemanticVersion DEFAULT_MIN_PAPER = new SemanticVersion(1, 0, 0);
    private static final SemanticVersion DEFAULT_MAX_TESTED_PAPER = new SemanticVersion(1, 21, 11);

    /**
     * Load runtime compatibility constraints from config.
     *
     * @param config plugin config
     * @return parsed runtime compatibility settings with defaults applied where invalid
     */
    public static RuntimeCompatibilitySettings fromConfig(FileConfiguration config) {
        // A missing or blank key falls back to the default string before parsing.
        SemanticVersion minPaperVersion = SemanticVersion.parse(normalize(config.getString("minPaperVersion"), DEFAULT_MIN_PAPER.toString()));
        SemanticVersion maxTestedPaperVersion = SemanticVersion.parse(normalize(config.getString("maxTestedPaperVersion"), DEFAULT_MAX_TESTED_PAPER.toString()));
        // A parse that yields the zero version also falls back to the default. Nothing checks that
        // the minimum is below the tested maximum.
        if (minPaperVersion.isZero()) {
            minPaperVersion = DEFAULT_MIN_PAPER;
        }
        if (maxTestedPaperVersion.isZero()) {
            maxTestedPaperVersion = DEFAULT_MAX_TESTED_PAPER;
        }
        return new RuntimeCompatibilitySettings(minPaperVersion, maxTestedPaperVersion);
    }

    /**
     * Normalize nullable config string values.
     *
     * @param value raw value
     * @param defaultValue fallback when value is empty
     * @return trimmed value or default
     */
    private static String normalize(String value, String defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return value.trim();
    }
}
