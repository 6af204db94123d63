/*
 * Covers BridgeProfileLoader reading pluginProfiles from YAML, BridgeSettings choosing method
 * candidates by plug-in version, and BasePluginBridgeFactory picking an adapter for a plug-in
 * loaded into a PluginHarness server. The two helpers build a YamlConfiguration from text and a
 * BridgeSettings with no aliases or version mappings, the default cutoff and the given method
 * lists. The last case expects an adapter whose target method throws to stop passing calls on and
 * to report itself unavailable.
 */
package dev.example.supportextender.integration.baseplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.example.paperstub.StandInPlayer;
import dev.example.supportextender.PluginHarness;
import dev.example.supportextender.RecordingPlugin;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BridgeRulesTest {

    private static YamlConfiguration config(String yaml) {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return config;
    }

    private static BridgeSettings profile(String pluginName, List<String> modern, List<String> legacy) {
        return BridgeSettings.fromRaw(pluginName, List.of(), null, modern, legacy, List.of(),
            BridgeSettings.DEFAULT_MODERN_CUTOFF, BridgeSettings.DEFAULT_METHODS, BridgeSettings.DEFAULT_METHODS);
    }

    @Test
    void profileLoaderKeepsTheFirstOfProfilesNamingTheSamePlugins() {
        List<BridgeSettings> profiles = BridgeProfileLoader.load(config("pluginProfiles:\n"
            + "  - {pluginName: BasePlugin, aliases: [BP]}\n"
            + "  - {pluginName: bp, aliases: [baseplugin], modernApiMinVersion: '9.0'}\n"
            + "  - {pluginName: BasePlugin, aliases: [BP, Extra]}\n"));

        // Two of the three entries survive: the third repeats BasePlugin, so it is dropped rather
        // than merged, its Extra alias never joins the first, and the first keeps the default
        // cutoff.
        assertEquals(2, profiles.size());
        assertEquals(List.of("BasePlugin", "BP"), profiles.get(0).pluginNameCandidates());
        assertEquals(BridgeSettings.DEFAULT_MODERN_CUTOFF, profiles.get(0).modernApiMinVersion());
    }

    @Test
    void profileLoaderFallsBackToTheTopLevelKeysWhenNoProfileHasAName() {
        List<BridgeSettings> profiles = BridgeProfileLoader.load(config("pluginProfiles: [{aliases: [X]}, {pluginName: ' '}]\n"
            + "targetPluginName: Top\n"
            + "defaultModernApiMinVersion: '3.0'\n"
            + "defaultLegacyMethodCandidates: [legacyJoin]\n"));

        // Neither entry has a usable pluginName, one missing and one blank, so a single profile is
        // built from targetPluginName and the default keys; the modern list, not given, falls back
        // to DEFAULT_METHODS.
        assertEquals(1, profiles.size());
        assertEquals("Top", profiles.get(0).targetPluginName());
        assertEquals(new SemanticVersion(3, 0, 0), profiles.get(0).modernApiMinVersion());
        assertEquals(List.of("legacyJoin"), profiles.get(0).legacyMethodCandidates());
        assertEquals(BridgeSettings.DEFAULT_METHODS, profiles.get(0).modernMethodCandidates());
    }

    @Test
    void versionMappingReplacesTheMethodsForItsVersionOnly() {
        BridgeSettings settings = BridgeSettings.fromRaw("Target", List.of(), null, List.of("modernA"), List.of("legacyA"),
            List.of(Map.of("pluginVersion", "2.0", "modernMethodCandidates", List.of("modernB"))),
            BridgeSettings.DEFAULT_MODERN_CUTOFF, BridgeSettings.DEFAULT_METHODS, BridgeSettings.DEFAULT_METHODS);

        // The mapping's "2.0" matches plugin version 2.0.0, and because it sets only modern
        // candidates the legacy ones still come from the profile; 2.0.1 matches no mapping, and a
        // null version has none.
        assertEquals(List.of("modernB"), settings.resolveModernMethodCandidates("2.0.0"));
        assertEquals(List.of("legacyA"), settings.resolveLegacyMethodCandidates("2.0.0"));
        assertEquals(List.of("modernA"), settings.resolveModernMethodCandidates("2.0.1"));
        assertFalse(settings.hasVersionSpecificMapping(null));
    }

    @Test
    void factoryFallsBackToTheOtherAdapterThenToANoopBridge(@TempDir Path folder) {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        RecordingPlugin target = harness.loadTarget("Target", "2.0.0");
        harness.server.start();

        BasePluginBridge fallback = BasePluginBridgeFactory.create(target, profile("Target", List.of("onPlayerQuit"), List.of("onPlayerQuit")));
        BasePluginBridge noMethod = BasePluginBridgeFactory.create(target, profile("Target", List.of("missing"), List.of("missing")));
        BasePluginBridge absent = BasePluginBridgeFactory.create(target, profile("Absent", List.of(), List.of()));

        // With onPlayerQuit named in both lists the factory is expected to settle on the legacy
        // adapter; naming only missing methods gives an inactive no-op bridge that states the
        // reason, and a plug-in that is not loaded gives not-installed.
        assertEquals("legacy-adapter (2.0.0, active)", fallback.statusLine());
        assertEquals("none (2.0.0 (no compatible methods found), inactive)", noMethod.statusLine());
        assertEquals("none (not-installed (missing or disabled), inactive)", absent.statusLine());
    }

    @Test
    void anAdapterWhoseMethodThrowsTurnsItselfOff(@TempDir Path folder) {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        RecordingPlugin target = harness.loadTarget("Target", "1.0.0");
        harness.server.start();
        BasePluginBridge bridge = BasePluginBridgeFactory.create(target, profile("Target", List.of(), List.of("broken")));

        bridge.onPlayerJoin(new StandInPlayer("Steve"));
        bridge.onPlayerJoin(new StandInPlayer("Alex"));

        // Only the first join reaches the broken method; after it throws the adapter is off, so
        // Alex's join is never passed on.
        assertEquals(List.of("broken Steve"), target.calls);
        assertFalse(bridge.isAvailable());
    }
}
