/*
 * Loads two target plug-ins into a PluginHarness server, one of them providing the alias
 * TargetAlias, then runs the base and the advanced auto-mappers once each and checks their results
 * and the profiles they write back into the plug-in's config. Existing profiles are expected to be
 * merged, not duplicated: the base profile gains the alias, and the advanced profile, which names
 * the plug-in by that alias, keeps its leave hook and has new hooks appended after it.
 */
package dev.example.supportextender.integration.baseplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.example.supportextender.PluginHarness;
import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.integration.advanced.AdvancedAutoMapResult;
import dev.example.supportextender.integration.advanced.AdvancedProfileAutoMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoMapperRulesTest {

    @Test
    void autoMappersMergeIntoProfilesFoundByAliasCapMethodsAndSkipExcludedPlugins(@TempDir Path folder) throws IOException {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        harness.loadTarget("Target", "1.0", "TargetAlias");
        harness.loadTarget("Skipped", "1.0");
        // runOnStartup is off, so the mappers run only in the explicit calls below;
        // maxMethodCandidates 1 caps each generated list at one method, and ' SKIPPED ' is
        // expected to exclude the plug-in named Skipped despite the spaces and case.
        SupportExtenderPlugin plugin = harness.loadSupportExtender(PluginHarness.STARTUP_PATCH_OFF
            + "autoMap: {runOnStartup: false, maxMethodCandidates: 1, excludePlugins: [' SKIPPED ']}\n"
            + "pluginProfiles: [{pluginName: Target, aliases: [Old, Old]}]\n"
            + "advancedPluginProfiles: [{pluginName: TargetAlias, hooks: [{event: PLAYER_QUIT, signature: PLAYER, methodCandidates: [leave]}]}]\n");
        harness.server.start();
        AutoMapSettings settings = AutoMapSettings.fromConfig(plugin.getConfig());

        AutoMapResult result = new PluginProfileAutoMapper(plugin)
            .generateAndPersistMissingProfiles(BridgeProfileLoader.load(plugin.getConfig()), settings);
        AdvancedAutoMapResult advancedResult = new AdvancedProfileAutoMapper(plugin).generateAndPersistMissingProfiles(settings);

        assertEquals(new AutoMapResult(3, 0, 1, 1, List.of("Target"), true), result);
        Map<?, ?> profile = plugin.getConfig().getMapList("pluginProfiles").get(0);
        // The duplicate Old collapses to a single entry and the provided alias TargetAlias is
        // appended after it.
        assertEquals(List.of("Old", "TargetAlias"), profile.get("aliases"));
        Map<?, ?> mapping = (Map<?, ?>) ((List<?>) profile.get("versionMappings")).get(0);
        // Target's version 1.0 is written in three-part form.
        assertEquals("1.0.0", mapping.get("pluginVersion"));
        assertEquals(List.of("onPlayerJoin"), mapping.get("modernMethodCandidates"));
        assertEquals(List.of("onPlayerJoin"), mapping.get("legacyMethodCandidates"));

        assertEquals(new AdvancedAutoMapResult(3, 0, 1, 2, List.of("Target"), true), advancedResult);
        List<?> hooks = (List<?>) plugin.getConfig().getMapList("advancedPluginProfiles").get(0).get("hooks");
        assertEquals(List.of("leave"), ((Map<?, ?>) hooks.get(0)).get("methodCandidates"));
        assertEquals(List.of("PLAYER_JOIN", "PLAYER_COMMAND"), hooks.subList(1, 3).stream().map(hook -> ((Map<?, ?>) hook).get("event")).toList());
    }
}
