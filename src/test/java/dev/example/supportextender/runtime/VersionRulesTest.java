/*
 * Checks how SemanticVersion parses and numerically orders version strings, and which status,
 * working or best-effort, PaperVersionMatrix gives a server version.
 */
package dev.example.supportextender.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.example.supportextender.integration.baseplugin.SemanticVersion;

import org.junit.jupiter.api.Test;

class VersionRulesTest {

    @Test
    void parseReadsTheFirstVersionAndGivesZeroForNone() {
        // Parsing keeps the leading numbers and ignores the -R0.1-SNAPSHOT suffix.
        assertEquals(new SemanticVersion(1, 20, 4), SemanticVersion.parse("1.20.4-R0.1-SNAPSHOT"));
        // A leading v and surrounding spaces are ignored, and a missing patch part counts as 0.
        assertEquals(SemanticVersion.parse("2.0.0"), SemanticVersion.parse(" v2.0 "));
        assertEquals("1.21.10", SemanticVersion.parse("1.21.10").toString());
        assertTrue(SemanticVersion.parse(null).isZero());
        assertTrue(SemanticVersion.parse("abc").isZero());
        // A part too large for an int gives the zero version, as null and text without digits do,
        // rather than throwing.
        assertTrue(SemanticVersion.parse("99999999999.1").isZero());
    }

    @Test
    void versionsOrderByNumberNotByText() {
        assertTrue(SemanticVersion.parse("1.21.10").isAtLeast(SemanticVersion.parse("1.21.9")));
        assertFalse(SemanticVersion.parse("1.9").isAtLeast(SemanticVersion.parse("1.10")));
        assertTrue(SemanticVersion.parse("2.0").isAtLeast(SemanticVersion.parse("2.0.0")));
    }

    @Test
    void statusForIsWorkingOnlyForListedSeriesAndPatches() {
        assertEquals("working", PaperVersionMatrix.statusFor("1.19.4-R0.1-SNAPSHOT"));
        assertEquals("working", PaperVersionMatrix.statusFor("1.21.0"));
        // 1.21.12 and 1.18.2 are not among the 24 listed versions, so they get best-effort, as
        // does a string that does not parse.
        assertEquals("best-effort", PaperVersionMatrix.statusFor("1.21.12"));
        assertEquals("best-effort", PaperVersionMatrix.statusFor("1.18.2"));
        assertEquals("best-effort", PaperVersionMatrix.statusFor("unknown"));
        assertEquals(24, PaperVersionMatrix.workingVersions().size());
    }
}
