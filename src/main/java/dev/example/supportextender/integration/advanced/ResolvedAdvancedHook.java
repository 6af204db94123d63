/*
 * Bundles a hook's method handle with the event, call signature and parameter types that the
 * bridge dispatches on.
 */
package dev.example.supportextender.integration.advanced;

import java.lang.invoke.MethodHandle;

public record ResolvedAdvancedHook(
    String methodName,
    MethodHandle methodHandle,
    AdvancedHookEvent event,
    AdvancedHookSignature signature,
    Class<?>[] parameterTypes
) {
}
