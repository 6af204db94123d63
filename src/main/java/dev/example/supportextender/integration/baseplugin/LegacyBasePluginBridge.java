/*
 * Adapter that calls a public target-plugin method taking a single Player. The method is resolved
 * once at construction, trying the candidate names in order. Joins are forwarded only while a
 * handle exists. The first failed invocation disables the adapter permanently, so isAvailable
 * turns false and later joins are skipped.
 */
package dev.example.supportextender.integration.baseplugin;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class LegacyBasePluginBridge implements BasePluginBridge {

    private final Plugin basePlugin;
    private final String targetVersion;
    private final Logger logger;
    private final MethodHandle onJoinHandle;

    /**
     * Volatile so that a failure recorded on one thread is seen by isAvailable checks on other
     * threads.
     */
    private volatile boolean disabled;

    public LegacyBasePluginBridge(Plugin basePlugin, String targetVersion, Logger logger, List<String> methodCandidates) {
        this.basePlugin = basePlugin;
        this.targetVersion = targetVersion;
        this.logger = logger;
        // Null when no candidate matches, which leaves the adapter unavailable from the start.
        this.onJoinHandle = MethodResolver.findVirtual(basePlugin.getClass(), methodCandidates, Player.class);
    }

    @Override
    public String adapterName() {
        return "legacy-adapter";
    }

    @Override
    public String targetVersion() {
        return targetVersion;
    }

    @Override
    public boolean isAvailable() {
        return onJoinHandle != null && !disabled;
    }

    @Override
    public void onPlayerJoin(Player player) {
        if (!isAvailable()) {
            return;
        }

        try {
            // invoke, unlike invokeExact, casts the Plugin-typed receiver to the concrete class
            // the handle was resolved on.
            onJoinHandle.invoke(basePlugin, player);
        } catch (Throwable throwable) {
            // Catches Throwable, including errors thrown inside the target method, and turns it
            // into a single warning plus permanent disablement.
            disabled = true;
            logger.log(Level.WARNING, "Disabling legacy adapter after invocation failure.", throwable);
        }
    }
}
