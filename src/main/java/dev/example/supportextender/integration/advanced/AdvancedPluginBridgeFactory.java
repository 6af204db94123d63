/*
 * Builds a bridge for one profile. It picks the first candidate plugin name that is installed and
 * enabled, then resolves each configured hook against that plugin's runtime class. A
 * fixed-signature hook that fails is retried with AUTO using the same method names. Unresolved
 * hooks are dropped. With no target plugin or no resolved hooks, a no-op bridge with a reason is
 * returned; otherwise the result is a reflective bridge over the resolved hooks.
 */
package dev.example.supportextender.integration.advanced;

import dev.example.supportextender.integration.shared.PluginRuntimeCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class AdvancedPluginBridgeFactory {
    private AdvancedPluginBridgeFactory() {
    }

    public static AdvancedPluginBridge create(JavaPlugin owner, AdvancedBridgeSettings settings) {
        PluginManager pluginManager = owner.getServer().getPluginManager();
        Plugin targetPlugin = resolveTargetPlugin(pluginManager, settings.pluginNameCandidates());
        if (targetPlugin == null) {
            return new NoopAdvancedPluginBridge("missing or disabled", "not-installed");
        }

        String targetVersion = PluginRuntimeCompat.pluginVersion(targetPlugin);
        Logger logger = owner.getLogger();

        List<ResolvedAdvancedHook> resolvedHooks = new ArrayList<>();
        for (AdvancedHookDefinition hookDefinition : settings.hooks()) {
            ResolvedAdvancedHook resolved = AdvancedMethodResolver.resolve(targetPlugin.getClass(), hookDefinition);
            // The AUTO retry lets a method that takes other supported parameters still match. The
            // name list is already non-empty and clean, so fromRaw keeps it as it is.
            if (resolved == null && hookDefinition.signature() != AdvancedHookSignature.AUTO) {
                AdvancedHookDefinition fallbackAuto = AdvancedHookDefinition.fromRaw(
                        hookDefinition.event(),
                        AdvancedHookSignature.AUTO.name(),
                        hookDefinition.methodCandidates()
                );
                resolved = AdvancedMethodResolver.resolve(targetPlugin.getClass(), fallbackAuto);
            }
            if (resolved != null) {
                resolvedHooks.add(resolved);
            }
        }

        if (resolvedHooks.isEmpty()) {
            logger.warning("No advanced compatibility hooks found in " + settings.targetPluginName() + " " + targetVersion + ".");
            return new NoopAdvancedPluginBridge("no compatible hooks found", targetVersion);
        }

        logger.info("Advanced compatibility hooks resolved for " + settings.targetPluginName() + " " + targetVersion + ": " + resolvedHooks.size());
        return new ReflectiveAdvancedPluginBridge(targetPlugin, targetVersion, logger, resolvedHooks);
    }

    /**
     * Candidate order decides priority: a disabled plugin under an earlier name is passed over for
     * a later name whose plugin is enabled.
     */
    private static Plugin resolveTargetPlugin(PluginManager pluginManager, Iterable<String> candidates) {
        for (String candidate : candidates) {
            Plugin plugin = pluginManager.getPlugin(candidate);
            if (plugin != null && pluginManager.isPluginEnabled(plugin)) {
                return plugin;
            }
        }
        return null;
    }
}
