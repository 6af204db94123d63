/*
 * Resolves the first public method, declared or inherited, on a class that matches one of the
 * candidate names with exactly the given parameter types. It returns a MethodHandle for that
 * method, or null when nothing matches.
 */
package dev.example.supportextender.integration.baseplugin;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.Nullable;

final class MethodResolver {

    private MethodResolver() {
    }

    @Nullable
    static MethodHandle findVirtual(Class<?> ownerClass, List<String> methodNames, Class<?>... parameterTypes) {
        // Names are tried in list order, so earlier candidates take priority when a class has
        // several matching methods.
        for (String methodName : methodNames) {
            MethodHandle handle = findVirtual(ownerClass, methodName, parameterTypes);
            if (handle != null) {
                return handle;
            }
        }
        return null;
    }

    @Nullable
    private static MethodHandle findVirtual(Class<?> ownerClass, String methodName, Class<?>... parameterTypes) {
        try {
            // getMethod sees only public members and requires exact parameter types. A lookup that
            // fails, including an IllegalAccessException from publicLookup, counts as no match.
            Method method = ownerClass.getMethod(methodName, parameterTypes);
            return MethodHandles.publicLookup().unreflect(method);
        } catch (NoSuchMethodException | IllegalAccessException ignored) {
            return null;
        }
    }
}
