/*
 * Builds the bridge for one configured target plugin. It finds the first enabled plugin among the
 * name candidates and reads that plugin's version. It then picks method candidates, using
 * version-specific ones when a mapping matches. It tries the adapter that the version cutoff
 * prefers, then the other one. If the plugin is absent or neither adapter resolves a method, it
 * returns a no-op bridge, so every path returns a non-null bridge.
 */
package dev.example.supportextender.integration.baseplugin;

import dev.example.supportextender.integration.shared.PluginRuntimeCompat;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class BasePluginBridgeFactory {

    private BasePluginBridgeFactory() {
    }

    public static BasePluginBridge create(JavaPlugin owner, BridgeSettings settings) {
        PluginManager pluginManager = owner.getServer().getPluginManager();
        // Candidates are tried in list order. Settings built by fromRaw list the primary name
        // before the aliases, so the primary name wins when several are enabled.
        Plugin basePlugin = resolveTargetPlugin(pluginManager, settings.pluginNameCandidates());

        if (basePlugin == null) {
            return new NoopBasePluginBridge("missing or disabled", "not-installed");
        }

        String targetVersion = PluginRuntimeCompat.pluginVersion(basePlugin);
        SemanticVersion version = SemanticVersion.parse(targetVersion);
        Logger logger = owner.getLogger();

        List<String> modernMethodCandidates = settings.resolveModernMethodCandidates(targetVersion);
        List<String> legacyMethodCandidates = settings.resolveLegacyMethodCandidates(targetVersion);
        if (settings.hasVersionSpecificMapping(targetVersion)) {
            logger.info("Using version-specific mapping for " + settings.targetPluginName() + " " + targetVersion + ".");
        }

        // isAtLeast against the configured cutoff decides which adapter is tried first: modern
        // when it passes, legacy otherwise.
        boolean preferModern = version.isAtLeast(settings.modernApiMinVersion());
        BasePluginBridge preferred = preferModern
            ? new ModernBasePluginBridge(basePlugin, targetVersion, logger, modernMethodCandidates)
            : new LegacyBasePluginBridge(basePlugin, targetVersion, logger, legacyMethodCandidates);

        // A freshly built adapter has not been disabled yet, so isAvailable here only tells
        // whether a matching method was found.
        if (preferred.isAvailable()) {
            return preferred;
        }

        // The fallback switches the adapter kind and uses that kind's own candidate list. A
        // version above the cutoff can therefore still be bridged through the legacy method names.
        BasePluginBridge fallback = preferModern
            ? new LegacyBasePluginBridge(basePlugin, targetVersion, logger, legacyMethodCandidates)
            : new ModernBasePluginBridge(basePlugin, targetVersion, logger, modernMethodCandidates);
        if (fallback.isAvailable()) {
            logger.warning("Preferred adapter unavailable for " + settings.targetPluginName() + " " + targetVersion + ". Using fallback: " + fallback.adapterName());
            return fallback;
        }

        logger.warning("No compatible hooks found in " + settings.targetPluginName() + " " + targetVersion + ". Integration disabled.");
        return new NoopBasePluginBridge("no compatible methods found", targetVersion);
    }

    /**
     * Returns null when no candidate is both installed and enabled. An installed but disabled
     * plugin is skipped, not returned.
     */
    private static Plugin resolveTargetPlugin(PluginManager pluginManager, Iterable<String> nameCandidates) {
        for (String candidate : nameCandidates) {
            Plugin plugin = pluginManager.getPlugin(candidate);
            if (plugin != null && pluginManager.isPluginEnabled(plugin)) {
                return plugin;
            }
        }
        return null;
    }
}
