/*
 * Checks advanced-profile rules directly on the settings, hook definitions and bridges, without
 * the plug-in itself: defaults for blank or unknown input, the retry of a hook whose declared
 * signature has no matching method, and turning off a hook that throws.
 */
package dev.example.supportextender.integration.advanced;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.example.paperstub.StandInPlayer;
import dev.example.supportextender.PluginHarness;
import dev.example.supportextender.RecordingPlugin;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdvancedRulesTest {

    @Test
    void settingsSkipUnknownEventsAndFallBackToDefaults() {
        // A blank name falls back to BasePlugin and the trimmed duplicate alias appears once;
        // neither hook entry survives as given, and the expected list holds a single default join
        // hook.
        AdvancedBridgeSettings settings = AdvancedBridgeSettings.fromRaw(" ", List.of("Alias", " Alias "),
            List.of(Map.of("event", "PLAYER_CHAT"), Map.of("signature", "PLAYER")));
        // An event name with spaces and lower case is still read; the unknown signature and the
        // blank candidates give the command defaults.
        AdvancedHookDefinition command = AdvancedHookDefinition.fromRaw(AdvancedHookEvent.fromRaw(" player_command "),
            "unknown", List.of(" ", ""));

        assertEquals(List.of("BasePlugin", "Alias"), settings.pluginNameCandidates());
        assertEquals(List.of(new AdvancedHookDefinition(AdvancedHookEvent.PLAYER_JOIN, AdvancedHookSignature.PLAYER,
            List.of("onPlayerJoin", "handleJoin", "trackJoin"))), settings.hooks());
        assertEquals(new AdvancedHookDefinition(AdvancedHookEvent.PLAYER_COMMAND, AdvancedHookSignature.PLAYER_AND_MESSAGE,
            List.of("onPlayerCommand", "handleCommand", "processCommand")), command);
    }

    @Test
    void aHookWithoutItsSignatureIsRetriedAsAutoWithArgumentsMappedFromTypes(@TempDir Path folder) {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        RecordingPlugin target = harness.loadTarget("Target", "1.0.0");
        harness.server.start();
        // autoCommand takes a CommandSender, a UUID, a String and an int, not a Player and a
        // message; the recorded call shows each filled from its type, the int being the length of
        // /spawn home, 6 + 1 + 4 = 11.
        AdvancedPluginBridge bridge = AdvancedPluginBridgeFactory.create(target, AdvancedBridgeSettings.fromRaw("Target", List.of(),
            List.of(Map.of("event", "PLAYER_COMMAND", "signature", "PLAYER_AND_MESSAGE", "methodCandidates", List.of("autoCommand")))));
        StandInPlayer player = new StandInPlayer("Steve");

        bridge.onPlayerCommand(player, "/spawn home");

        assertEquals("advanced-reflective", bridge.adapterName());
        assertEquals(List.of("auto Steve " + player.getUniqueId() + " /spawn home 11"), target.calls);
    }

    @Test
    void aHookThatFailsIsTurnedOff(@TempDir Path folder) {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        RecordingPlugin target = harness.loadTarget("Target", "1.0.0");
        harness.server.start();
        AdvancedPluginBridge bridge = AdvancedPluginBridgeFactory.create(target, AdvancedBridgeSettings.fromRaw("Target", List.of(),
            List.of(Map.of("event", "PLAYER_JOIN", "methodCandidates", List.of("broken")),
                Map.of("event", "PLAYER_QUIT"))));

        // The first join records and throws; the second is not recorded, so the failed hook is
        // off, while the quit hook still runs and the bridge stays active.
        bridge.onPlayerJoin(new StandInPlayer("Steve"));
        bridge.onPlayerJoin(new StandInPlayer("Steve"));
        bridge.onPlayerQuit(new StandInPlayer("Steve"));

        assertEquals(List.of("broken Steve", "quit(Player) Steve"), target.calls);
        assertEquals("advanced-reflective (1.0.0, active)", bridge.statusLine());
        // After a null player, the bridge reports itself unavailable.
        bridge.onPlayerQuit(null);
        assertFalse(bridge.isAvailable());
    }
}
