/*
 * Lists the parameter shapes a hook method may take, each carrying its exact parameter types; AUTO
 * and NONE carry none.
 */
package dev.example.supportextender.integration.advanced;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public enum AdvancedHookSignature {
    AUTO(),
    PLAYER(Player.class),
    UUID_NAME(UUID.class, String.class),
    PLAYER_AND_MESSAGE(Player.class, String.class),
    MESSAGE_ONLY(String.class),
    NONE();

    private final Class<?>[] parameterTypes;

    AdvancedHookSignature(Class<?>... parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    public Class<?>[] parameterTypes() {
        return parameterTypes;
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so ' player ' matches PLAYER. Blank or unknown text
     * gives null, which lets callers pick a default.
     */
    @Nullable
    public static AdvancedHookSignature fromRaw(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return null;
        }
        String normalized = rawValue.trim().toUpperCase(Locale.ROOT);
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
