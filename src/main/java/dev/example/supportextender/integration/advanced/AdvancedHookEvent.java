package dev.example.supportextender.integration.advanced;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The player events that advanced hooks forward.
 */
public enum AdvancedHookEvent {
    PLAYER_JOIN,
    PLAYER_QUIT,
    PLAYER_COMMAND;

    /**
     * Read as AdvancedHookSignature.fromRaw reads: trimmed and in any case; a blank or unknown
     * name gives null.
     */
    @Nullable
    public static AdvancedHookEvent fromRaw(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return null;
        }
        try {
            return valueOf(rawValue.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
