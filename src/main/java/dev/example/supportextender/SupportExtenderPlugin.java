/*
 * Runs the plug-in's life on the server: onEnable checks the running version against the
 * configured range, may run the API patcher and the profile auto-map, then builds bridge bindings
 * from the config and registers three listeners that call the forward methods. Bindings and
 * watched names live in volatile fields that reloadAllBridges replaces as whole lists, and every
 * forward method and the status command read them. The patch and auto-map steps decide whether to
 * restart at start-up, but the restart runs only after bridges and listeners are in place. The
 * command reuses the same autoMap, patchApi and restartServer helpers, with output sent to the
 * sender instead of the log.
 */
package dev.example.supportextender;

import dev.example.supportextender.integration.advanced.AdvancedAutoMapResult;
import dev.example.supportextender.integration.advanced.AdvancedBridgeBinding;
import dev.example.supportextender.integration.advanced.AdvancedBridgeProfileLoader;
import dev.example.supportextender.integration.advanced.AdvancedBridgeSettings;
import dev.example.supportextender.integration.advanced.AdvancedPluginBridgeFactory;
import dev.example.supportextender.integration.advanced.AdvancedProfileAutoMapper;
import dev.example.supportextender.integration.apipatch.ApiPatcherSettings;
import dev.example.supportextender.integration.apipatch.PluginApiPatchResult;
import dev.example.supportextender.integration.apipatch.PluginApiVersionPatcher;
import dev.example.supportextender.integration.baseplugin.AutoMapResult;
import dev.example.supportextender.integration.baseplugin.AutoMapSettings;
import dev.example.supportextender.integration.baseplugin.BasePluginBridgeFactory;
import dev.example.supportextender.integration.baseplugin.BridgeBinding;
import dev.example.supportextender.integration.baseplugin.BridgeProfileLoader;
import dev.example.supportextender.integration.baseplugin.BridgeSettings;
import dev.example.supportextender.integration.baseplugin.PluginProfileAutoMapper;
import dev.example.supportextender.integration.baseplugin.RuntimeCompatibilitySettings;
import dev.example.supportextender.integration.baseplugin.SemanticVersion;
import dev.example.supportextender.listener.AdvancedHookForwardListener;
import dev.example.supportextender.listener.JoinForwardListener;
import dev.example.supportextender.listener.PluginLifecycleListener;
import dev.example.supportextender.runtime.PaperVersionMatrix;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's entry point: checks the server version, runs the start-up patcher and auto-map,
 * builds the bridges, forwards player events to them and answers /zsupportextender.
 */
public final class SupportExtenderPlugin extends JavaPlugin {
    // Each rebuild replaces these whole, so event handlers always see one complete set.
    private volatile List<BridgeBinding> bridgeBindings = List.of();
    /**
     * One binding per advanced profile, in the order the loader returns them; empty until the
     * first reloadAllBridges.
     */
    private volatile List<AdvancedBridgeBinding> advancedBridgeBindings = List.of();
    /**
     * Normalized keys of every name candidate from both profile kinds; a name counts as watched
     * only after the same normalization, so both sides go through
     * BridgeProfileLoader.normalizedPluginKey.
     */
    private volatile Set<String> watchedPluginKeys = Set.of();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the getConfig reads below see
        // either the user's file or the defaults.
        saveDefaultConfig();
        String serverVersion = getServer().getBukkitVersion();
        getLogger().info("Server version " + serverVersion + ": " + PaperVersionMatrix.statusFor(serverVersion) + ".");
        RuntimeCompatibilitySettings compatibility = RuntimeCompatibilitySettings.fromConfig(getConfig());
        // SemanticVersion.parse never throws and reads the first dotted numbers, so
        // 1.21.4-R0.1-SNAPSHOT becomes 1.21.4 and an unreadable string becomes 0.0.0, which fails
        // any minimum above 0.0.0.
        SemanticVersion runningVersion = SemanticVersion.parse(serverVersion);
        // Example: server 1.20.4 against minPaperVersion '1.21' compares with 1.21.0; minor 20 <
        // 21, so the plug-in disables itself and returns before any patching, mapping, bridges or
        // listeners.
        if (!runningVersion.isAtLeast(compatibility.minPaperVersion())) {
            getLogger().severe("Server version " + runningVersion + " is below minPaperVersion "
                + compatibility.minPaperVersion() + ". Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Only a version strictly above the tested maximum warns, and the comparison is numeric
        // per part: 1.22 (1.22.0) is above 1.21.11, while 1.21.4 is not, although it sorts after
        // it as text.
        if (runningVersion.compareTo(compatibility.maxTestedPaperVersion()) > 0) {
            getLogger().warning("Server version " + runningVersion + " is above maxTestedPaperVersion "
                + compatibility.maxTestedPaperVersion() + ". Bridges run best-effort.");
        }

        // Collects whether either start-up step wants a restart; the restart itself waits until
        // the end, so it happens at most once.
        boolean restart = false;
        ApiPatcherSettings patcherSettings = ApiPatcherSettings.fromConfig(getConfig());
        if (patcherSettings.enabled() && patcherSettings.runOnStartup()) {
            // The target is the server's major.minor, so 1.21.4 patches plugins to 1.21; progress
            // goes to the log.
            PluginApiPatchResult patchResult = patchApi(serverApiVersion(), patcherSettings, getLogger()::info);
            // A restart is wanted only when at least one jar was patched and
            // restartAfterStartupPatch is set.
            restart = patchResult.patchedCount() > 0 && patcherSettings.restartAfterStartupPatch();
        }
        AutoMapSettings autoMapSettings = AutoMapSettings.fromConfig(getConfig());
        if (autoMapSettings.enabled() && autoMapSettings.runOnStartup()) {
            boolean changed = autoMap(autoMapSettings, getLogger()::info);
            // The or-assignment keeps a restart already asked for by the patch step.
            restart |= changed && autoMapSettings.restartAfterStartupAutoMap();
        }

        // Bindings are built before the listeners are registered, so the first forwarded event
        // already finds them.
        reloadAllBridges();
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new JoinForwardListener(this), this);
        pluginManager.registerEvents(new AdvancedHookForwardListener(this), this);
        pluginManager.registerEvents(new PluginLifecycleListener(this), this);

        if (restart) {
            // Uses the auto-map settings even when only the patch asked for the restart, because
            // the restart command and the hard-shutdown switch are read from them.
            restartServer(autoMapSettings);
        }
    }

    /**
     * Rebuilds every bridge from the config and the plugins enabled now.
     */
    public void reloadAllBridges() {
        // Both loaders read getConfig() as it is now, so a caller that changed the config, as
        // runAutoMapCommand does, must call this afterwards to see the new profiles.
        List<BridgeSettings> profiles = BridgeProfileLoader.load(getConfig());
        List<AdvancedBridgeSettings> advancedProfiles = AdvancedBridgeProfileLoader.load(getConfig());
        // Each profile yields one binding in profile order, keeping the target name next to the
        // bridge the factory made for the plugin's current state.
        this.bridgeBindings = profiles.stream()
            .map(settings -> new BridgeBinding(settings.targetPluginName(), BasePluginBridgeFactory.create(this, settings)))
            .toList();
        this.advancedBridgeBindings = advancedProfiles.stream()
            .map(settings -> new AdvancedBridgeBinding(settings.targetPluginName(), AdvancedPluginBridgeFactory.create(this, settings)))
            .toList();
        // Candidates from both kinds are merged and normalized; duplicates collapse into one key
        // in the set.
        this.watchedPluginKeys = Stream.concat(
                profiles.stream().flatMap(settings -> settings.pluginNameCandidates().stream()),
                advancedProfiles.stream().flatMap(settings -> settings.pluginNameCandidates().stream()))
            .map(BridgeProfileLoader::normalizedPluginKey)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Applies the same normalization as the stored keys, then tests membership; true if any
     * candidate of either profile kind matches.
     */
    public boolean watchesPlugin(String pluginName) {
        return watchedPluginKeys.contains(BridgeProfileLoader.normalizedPluginKey(pluginName));
    }

    public void forwardJoin(Player player) {
        // The for-each reads the field once, so a rebuild during the loop leaves this pass on the
        // old list; bridges are called in profile order.
        for (BridgeBinding binding : bridgeBindings) {
            binding.bridge().onPlayerJoin(player);
        }
    }

    public void forwardAdvancedJoin(Player player) {
        // Same snapshot rule as forwardJoin, over the advanced bindings only.
        for (AdvancedBridgeBinding binding : advancedBridgeBindings) {
            binding.bridge().onPlayerJoin(player);
        }
    }

    public void forwardAdvancedQuit(Player player) {
        for (AdvancedBridgeBinding binding : advancedBridgeBindings) {
            binding.bridge().onPlayerQuit(player);
        }
    }

    public void forwardAdvancedCommand(Player player, String commandLine) {
        for (AdvancedBridgeBinding binding : advancedBridgeBindings) {
            binding.bridge().onPlayerCommand(player, commandLine);
        }
    }

    /**
     * /zsupportextender status | automap | patchapi [version]; anything else shows the usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName gives the registered command name even when an alias such as the tests' zse was
        // typed; returning false with no arguments lets Bukkit print the usage from plugin.yml.
        if (!command.getName().equalsIgnoreCase("zsupportextender") || args.length == 0) {
            return false;
        }
        // Locale.ROOT keeps case folding independent of the server's default locale, so STATUS
        // matches status everywhere.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> sendStatus(sender);
            case "automap" -> runAutoMapCommand(sender);
            // Without a second argument the target is the server's major.minor; any further
            // arguments are ignored.
            case "patchapi" -> runPatchCommand(sender, args.length > 1 ? args[1] : serverApiVersion());
            default -> {
                // An unknown subcommand also returns false, which shows the usage.
                return false;
            }
        }
        return true;
    }

    /**
     * The order matters to readers of the output: server status, tested range, working versions,
     * then one line per base binding followed by one per advanced binding. The range is read from
     * the config on each call.
     */
    private void sendStatus(CommandSender sender) {
        String serverVersion = getServer().getBukkitVersion();
        RuntimeCompatibilitySettings compatibility = RuntimeCompatibilitySettings.fromConfig(getConfig());
        sender.sendMessage("Server " + serverVersion + ": " + PaperVersionMatrix.statusFor(serverVersion));
        sender.sendMessage("Tested range: " + compatibility.minPaperVersion() + " to " + compatibility.maxTestedPaperVersion());
        sender.sendMessage("Working versions: " + String.join(", ", PaperVersionMatrix.workingVersions()));
        bridgeBindings.forEach(binding -> sender.sendMessage(binding.statusLine()));
        advancedBridgeBindings.forEach(binding -> sender.sendMessage(binding.statusLine()));
    }

    private void runAutoMapCommand(CommandSender sender) {
        // Unlike start-up, runOnStartup is ignored here; only autoMap.enabled gates the command.
        AutoMapSettings settings = AutoMapSettings.fromConfig(getConfig());
        if (!settings.enabled()) {
            sender.sendMessage("Auto-map is off: autoMap.enabled is false.");
            return;
        }
        if (autoMap(settings, sender::sendMessage)) {
            // Bindings are rebuilt, and a restart considered, only when the mappers report a
            // changed config; otherwise nothing is reloaded.
            reloadAllBridges();
            if (settings.restartAfterCommandAutoMap()) {
                restartServer(settings);
            }
        }
    }

    private void runPatchCommand(CommandSender sender, String targetApiVersion) {
        // There is no enabled check here: patchApi turns a disabled patcher into a disabled result
        // with its own note, so the sender still gets the report.
        ApiPatcherSettings settings = ApiPatcherSettings.fromConfig(getConfig());
        PluginApiPatchResult result = patchApi(targetApiVersion, settings, sender::sendMessage);
        if (result.patchedCount() > 0 && settings.restartAfterPatchCommand()) {
            // Bridges are not rebuilt after patching; the restart settings come from the auto-map
            // section.
            restartServer(AutoMapSettings.fromConfig(getConfig()));
        }
    }

    /**
     * Runs both auto-mappers, reports their counts and changed names, and tells whether the config
     * changed.
     */
    private boolean autoMap(AutoMapSettings settings, Consumer<String> report) {
        // The base mapper gets the profiles already in the config; the advanced mapper is given
        // only the settings.
        AutoMapResult result = new PluginProfileAutoMapper(this)
            .generateAndPersistMissingProfiles(BridgeProfileLoader.load(getConfig()), settings);
        AdvancedAutoMapResult advancedResult = new AdvancedProfileAutoMapper(this)
            .generateAndPersistMissingProfiles(settings);
        // Report lines come in a fixed order, base then advanced, each with counts and the changed
        // plugin names.
        report.accept("Auto-map: scanned " + result.scannedPluginCount() + ", profiles added " + result.addedProfileCount()
            + ", updated " + result.updatedProfileCount() + ", version mappings added " + result.addedVersionMappingCount()
            + ", changed " + result.changedPluginNames());
        report.accept("Advanced auto-map: scanned " + advancedResult.scannedPluginCount() + ", profiles added "
            + advancedResult.addedProfileCount() + ", updated " + advancedResult.updatedProfileCount() + ", hooks added "
            + advancedResult.addedHookCount() + ", changed " + advancedResult.changedPluginNames());
        // Both mappers have already run, so the or only merges their flags.
        return result.changedConfig() || advancedResult.changedConfig();
    }

    private PluginApiPatchResult patchApi(String targetApiVersion, ApiPatcherSettings settings, Consumer<String> report) {
        // The plugins folder is taken as the parent of this plug-in's data folder.
        PluginApiPatchResult result = settings.enabled()
            ? PluginApiVersionPatcher.patch(getDataFolder().getParentFile(), targetApiVersion,
                settings.backupOriginalJar(), settings.excludeJarNameContains(), getLogger())
            : PluginApiPatchResult.disabled(targetApiVersion, "The API patcher is off: apiPatcher.enabled is false.");
        // Report order: one summary line, then each patched plugin, each skipped plugin, each
        // error, and finally the result's note.
        report.accept("API patch to " + result.targetApiVersion() + ": " + result.scannedJarCount() + " jars, "
            + result.pluginJarCount() + " plugins, " + result.patchedCount() + " patched, " + result.skippedCount() + " skipped, "
            + result.errors().size() + " errors.");
        result.patchedPlugins().forEach(patched -> report.accept("Patched: " + patched));
        result.skippedPlugins().forEach(skipped -> report.accept("Skipped: " + skipped));
        result.errors().forEach(error -> report.accept("Error: " + error));
        report.accept(result.note());
        // The result is returned so callers can decide on a restart from patchedCount.
        return result;
    }

    /**
     * Dispatches the configured restart command; when that fails and the settings ask for it, shuts
     * the server down instead.
     */
    private void restartServer(AutoMapSettings settings) {
        boolean dispatched;
        try {
            // dispatchCommand returns false when no command by that name exists for the console to
            // run.
            dispatched = getServer().dispatchCommand(getServer().getConsoleSender(), settings.restartCommand());
        } catch (RuntimeException exception) {
            getLogger().warning("Restart command '" + settings.restartCommand() + "' failed: " + exception);
            // A thrown exception counts as a failed dispatch, so the hard-shutdown rule covers it
            // too.
            dispatched = false;
        }
        // With hardShutdownIfRestartCommandFails false, a failed restart leaves the server
        // running.
        if (!dispatched && settings.hardShutdownIfRestartCommandFails()) {
            getServer().shutdown();
        }
    }

    /**
     * The running server's "major.minor", the patcher's default target.
     */
    private String serverApiVersion() {
        // The patch part is dropped: 1.20.6-R0.1-SNAPSHOT gives 1.20, and an unreadable version
        // gives 0.0.
        SemanticVersion version = SemanticVersion.parse(getServer().getBukkitVersion());
        return version.major() + "." + version.minor();
    }
}
