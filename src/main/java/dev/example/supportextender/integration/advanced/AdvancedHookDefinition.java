/*
 * Describes one hook: the event it handles, the parameter signature to look for, and the method
 * names to try in order. fromRaw rejects a null event. It replaces a missing or unknown signature
 * with the event's default signature, and an empty name list with the event's default names. A
 * definition built by fromRaw therefore always has a signature and at least one method name.
 */
package dev.example.supportextender.integration.advanced;

import java.util.List;
import java.util.stream.Stream;

public record AdvancedHookDefinition(
        AdvancedHookEvent event,
        AdvancedHookSignature signature,
        List<String> methodCandidates
) {
    private static final List<String> DEFAULT_JOIN_METHODS = List.of(
            "onPlayerJoin",
            "handleJoin",
            "trackJoin"
    );
    private static final List<String> DEFAULT_QUIT_METHODS = List.of(
            "onPlayerQuit",
            "handleQuit",
            "trackQuit"
    );
    private static final List<String> DEFAULT_COMMAND_METHODS = List.of(
            "onPlayerCommand",
            "handleCommand",
            "processCommand"
    );

    public static AdvancedHookDefinition fromRaw(
            AdvancedHookEvent event,
            String signatureRaw,
            List<String> methodCandidatesRaw
    ) {
        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }
        AdvancedHookSignature signature = AdvancedHookSignature.fromRaw(signatureRaw);
        if (signature == null) {
            signature = defaultSignature(event);
        }
        List<String> methodCandidates = sanitizeList(methodCandidatesRaw, defaultMethods(event));
        return new AdvancedHookDefinition(event, signature, methodCandidates);
    }

    /**
     * Joins the event and signature names, so PLAYER_JOIN with PLAYER gives 'PLAYER_JOIN:PLAYER'.
     * The method names are not part of the key.
     */
    public String key() {
        return event.name() + ":" + signature.name();
    }

    /**
     * Join and quit default to a single Player argument, and command defaults to a Player plus the
     * message text. The switch covers every event constant, so adding a constant forces a new case
     * here and in defaultMethods.
     */
    private static AdvancedHookSignature defaultSignature(AdvancedHookEvent event) {
        return switch (event) {
            case PLAYER_JOIN, PLAYER_QUIT -> AdvancedHookSignature.PLAYER;
            case PLAYER_COMMAND -> AdvancedHookSignature.PLAYER_AND_MESSAGE;
        };
    }

    private static List<String> defaultMethods(AdvancedHookEvent event) {
        return switch (event) {
            case PLAYER_JOIN -> DEFAULT_JOIN_METHODS;
            case PLAYER_QUIT -> DEFAULT_QUIT_METHODS;
            case PLAYER_COMMAND -> DEFAULT_COMMAND_METHODS;
        };
    }

    private static List<String> sanitizeList(List<String> rawValues, List<String> defaults) {
        List<String> safeValues = rawValues == null ? List.of() : rawValues;
        List<String> sanitized = safeValues.stream()
                .flatMap(value -> value == null ? Stream.empty() : Stream.of(value))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .distinct()
                .toList();
        return sanitized.isEmpty() ? defaults : sanitized;
    }
}
