package dev.example.supportextender.runtime;

import dev.example.supportextender.integration.baseplugin.SemanticVersion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Compatibility matrix of Paper versions known to work.
 *
 * <p>Each series entry is {major, minor, highest patch}; every patch up to that one is listed.</p>
 */
public final class PaperVersionMatrix {
    /**
     * Example: {1, 20, 6} yields "1.20", "1.20.1" through "1.20.6". The three rows give 5 + 7 + 12
     * = 24 entries.
     */
    private static final int[][] SERIES = {
            {1, 19, 4},
            {1, 20, 6},
            {1, 21, 11}
    };

    /**
     * Static initializers run in textual order, so SERIES must stay above this field and the list
     * must be built before the set below copies it.
     */
    private static final List<String> WORKING_VERSIONS = buildWorkingVersions();
    private static final Set<String> WORKING_VERSION_SET = new LinkedHashSet<>(WORKING_VERSIONS);

    private PaperVersionMatrix() {
    }

    /**
     * Returns the list of versions that SupportExtender treats as working.
     *
     * @return immutable ordered version list
     */
    public static List<String> workingVersions() {
        return WORKING_VERSIONS;
    }

    /**
     * Resolves compatibility status for a raw Paper version token.
     *
     * @param rawVersion raw Paper version
     * @return {@code working} for listed entries, otherwise {@code best-effort}
     */
    public static String statusFor(String rawVersion) {
        SemanticVersion parsed = SemanticVersion.parse(rawVersion);
        if (isWorking(parsed)) {
            return "working";
        }
        return "best-effort";
    }

    private static boolean isWorking(SemanticVersion version) {
        // A version for which isZero() is true never counts as working.
        if (version.isZero()) {
            return false;
        }

        return WORKING_VERSION_SET.contains(toMajorMinorPatchOrMajorMinor(version));
    }

    private static String toMajorMinorPatchOrMajorMinor(SemanticVersion version) {
        // A patch of 0 or less maps to "major.minor", so "1.20.0" matches the "1.20" entry.
        if (version.patch() <= 0) {
            return version.major() + "." + version.minor();
        }
        return version.major() + "." + version.minor() + "." + version.patch();
    }

    private static List<String> buildWorkingVersions() {
        List<String> versions = new ArrayList<>();
        for (int[] series : SERIES) {
            int major = series[0];
            int minor = series[1];
            int maxPatch = series[2];

            versions.add(major + "." + minor);
            for (int patch = 1; patch <= maxPatch; patch++) {
                versions.add(major + "." + minor + "." + patch);
            }
        }

        // The list is unmodifiable, so workingVersions() can hand it out directly.
        return List.copyOf(versions);
    }
}
