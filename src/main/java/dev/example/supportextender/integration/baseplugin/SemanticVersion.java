package dev.example.supportextender.integration.baseplugin;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A major.minor.patch version, ordered by major, then minor, then patch. toString gives
 * "major.minor.patch", which parse reads back.
 */
public record SemanticVersion(int major, int minor, int patch) implements Comparable<SemanticVersion> {
    private static final SemanticVersion ZERO = new SemanticVersion(0, 0, 0);
    private static final Comparator<SemanticVersion> ORDER = Comparator
        .comparingInt(SemanticVersion::major)
        .thenComparingInt(SemanticVersion::minor)
        .thenComparingInt(SemanticVersion::patch);
    /**
     * The first run of up to three dotted numbers: "1.20.4-R0.1-SNAPSHOT" reads as 1.20.4.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    /**
     * Never throws. Missing parts are 0, so "2.0" equals "2.0.0"; null, blank, text with no
     * number, or a number too large for an int give 0.0.0.
     */
    public static SemanticVersion parse(String rawVersion) {
        if (rawVersion == null) {
            return ZERO;
        }
        Matcher matcher = VERSION_PATTERN.matcher(rawVersion);
        if (!matcher.find()) {
            return ZERO;
        }
        try {
            return new SemanticVersion(part(matcher, 1), part(matcher, 2), part(matcher, 3));
        } catch (NumberFormatException tooLarge) {
            return ZERO;
        }
    }

    private static int part(Matcher matcher, int group) {
        String digits = matcher.group(group);
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    public boolean isZero() {
        return major == 0 && minor == 0 && patch == 0;
    }

    public boolean isAtLeast(SemanticVersion other) {
        return compareTo(other) >= 0;
    }

    @Override
    public int compareTo(SemanticVersion other) {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
