/*
 * Finds a public method on a plugin class that matches a hook definition and wraps it in a method
 * handle. Method names are tried in the definition's order, and the first name that yields a match
 * wins. For a fixed signature, the method must have exactly that signature's parameter types. For
 * AUTO, every public method with the name is filtered by supported parameter types and the
 * highest-scoring one is chosen. Lookup or access failures produce null instead of an exception.
 */
package dev.example.supportextender.integration.advanced;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

final class AdvancedMethodResolver {
    private AdvancedMethodResolver() {
    }

    /**
     * Once an earlier name matches, a later name is never tried, even if the later method would
     * score higher.
     */
    @Nullable
    static ResolvedAdvancedHook resolve(Class<?> ownerClass, AdvancedHookDefinition hookDefinition) {
        for (String methodName : hookDefinition.methodCandidates()) {
            ResolvedAdvancedHook resolved = resolve(ownerClass, hookDefinition, methodName);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    @Nullable
    private static ResolvedAdvancedHook resolve(Class<?> ownerClass, AdvancedHookDefinition hookDefinition, String methodName) {
        // AUTO has no fixed parameter types, so it needs the scoring search instead of getMethod.
        if (hookDefinition.signature() == AdvancedHookSignature.AUTO) {
            Method autoMethod = findAutoMethod(ownerClass, hookDefinition.event(), methodName);
            if (autoMethod == null) {
                return null;
            }
            try {
                MethodHandle handle = MethodHandles.publicLookup().unreflect(autoMethod);
                return new ResolvedAdvancedHook(
                        methodName,
                        handle,
                        hookDefinition.event(),
                        hookDefinition.signature(),
                        autoMethod.getParameterTypes()
                );
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }

        try {
            // getMethod sees only public methods, including inherited ones, and needs an exact
            // parameter match. For NONE it looks for a no-argument method.
            Method method = ownerClass.getMethod(methodName, hookDefinition.signature().parameterTypes());
            MethodHandle handle = MethodHandles.publicLookup().unreflect(method);
            return new ResolvedAdvancedHook(
                    methodName,
                    handle,
                    hookDefinition.event(),
                    hookDefinition.signature(),
                    method.getParameterTypes()
            );
        } catch (NoSuchMethodException | IllegalAccessException ignored) {
            return null;
        }
    }

    @Nullable
    private static Method findAutoMethod(Class<?> ownerClass, AdvancedHookEvent event, String methodName) {
        List<Method> candidates = new ArrayList<>();
        for (Method method : ownerClass.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (!isAutoCompatible(event, method.getParameterTypes())) {
                continue;
            }
            candidates.add(method);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // Sorts by highest score first. Equal scores fall back to the method's generic string, so
        // the pick does not depend on the order getMethods returns, which the JVM does not fix.
        return candidates.stream()
                .sorted(Comparator.<Method>comparingInt(candidate -> autoMethodScore(event, candidate.getParameterTypes())).reversed()
                        .thenComparing(Method::toGenericString))
                .findFirst()
                .orElse(null);
    }

    private static boolean isAutoCompatible(AdvancedHookEvent event, Class<?>[] parameters) {
        if (parameters.length > 5) {
            return false;
        }
        for (Class<?> parameter : parameters) {
            if (!isSupportedParameter(event, parameter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSupportedParameter(AdvancedHookEvent event, Class<?> parameter) {
        // A player parameter must be a type the player is: Player or one of its supertypes.
        if (!Object.class.equals(parameter) && parameter.isAssignableFrom(Player.class)
                || UUID.class.isAssignableFrom(parameter)
                || String.class.equals(parameter)
                || boolean.class.equals(parameter)
                || Boolean.class.equals(parameter)
                || int.class.equals(parameter)
                || Integer.class.equals(parameter)
                || long.class.equals(parameter)
                || Long.class.equals(parameter)) {
            return true;
        }
        // Enum parameters are accepted only for command hooks, and any other unsupported type
        // rejects the whole method.
        return parameter.isEnum() && event == AdvancedHookEvent.PLAYER_COMMAND;
    }

    /**
     * For a command hook, (Player, String) scores 30 + 20 = 50 and beats (UUID, String) at 22 + 20
     * = 42. For a join hook, the String adds only 14. Each parameter beyond three costs 2, so a
     * five-parameter method loses 4.
     */
    private static int autoMethodScore(AdvancedHookEvent event, Class<?>[] parameters) {
        int score = 0;
        for (Class<?> parameter : parameters) {
            // Only Player itself reaches this branch, because supported parameters are Player or
            // its supertypes. The continue stops it from being counted again by the CommandSender
            // check.
            if (Player.class.isAssignableFrom(parameter)) {
                score += 30;
                continue;
            }
            // Covers the Player supertypes CommandSender and OfflinePlayer. Other supertypes fall
            // through and add nothing to the score.
            if (CommandSender.class.isAssignableFrom(parameter) || OfflinePlayer.class.isAssignableFrom(parameter)) {
                score += 24;
                continue;
            }
            if (UUID.class.isAssignableFrom(parameter)) {
                score += 22;
                continue;
            }
            if (String.class.equals(parameter)) {
                score += event == AdvancedHookEvent.PLAYER_COMMAND ? 20 : 14;
                continue;
            }
            if (boolean.class.equals(parameter) || Boolean.class.equals(parameter)) {
                score += 8;
                continue;
            }
            if (int.class.equals(parameter) || Integer.class.equals(parameter)
                    || long.class.equals(parameter) || Long.class.equals(parameter)) {
                score += 6;
                continue;
            }
            if (parameter.isEnum()) {
                score += 4;
            }
        }
        score -= Math.max(0, parameters.length - 3) * 2;
        return score;
    }
}
