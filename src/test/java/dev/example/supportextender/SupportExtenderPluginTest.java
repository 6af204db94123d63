/*
 * Each test builds its own PluginHarness in a temporary folder, writes a config, starts the server
 * and then checks the plug-in from outside: enable state, command output, calls recorded by
 * targets and files written to disk. Most configs begin with STARTUP_OFF or STARTUP_PATCH_OFF, so
 * start-up patching or auto-map cannot change the config or stop the server unless the test wants
 * it.
 */
package dev.example.supportextender;

import static dev.example.supportextender.PluginHarness.STARTUP_OFF;
import static dev.example.supportextender.PluginHarness.STARTUP_PATCH_OFF;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, through the plug-in as the stand-in server enables it.
 */
class SupportExtenderPluginTest {

    @Test
    void startWritesItsConfigAndAnswersItsCommand(@TempDir Path folder) throws IOException {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        SupportExtenderPlugin plugin = harness.loadSupportExtender(null);
        harness.server.start();

        assertTrue(plugin.isEnabled());
        // The null config leaves saveDefaultConfig to write the defaults, which include this
        // tested maximum.
        assertTrue(Files.readString(harness.configFile).contains("maxTestedPaperVersion: '1.21.11'"));
        assertEquals("Server 1.21.4-R0.1-SNAPSHOT: working", harness.dispatch("zse status").get(0));
    }

    @Test
    void startBelowMinPaperVersionDisablesItself(@TempDir Path folder) throws IOException {
        PluginHarness harness = new PluginHarness(folder, "1.20.4");
        // minPaperVersion '1.21' reads as 1.21.0, which is above 1.20.4, so onEnable disables the
        // plug-in and its command is unknown.
        SupportExtenderPlugin plugin = harness.loadSupportExtender(STARTUP_OFF + "minPaperVersion: '1.21'\n");
        harness.server.start();

        assertFalse(plugin.isEnabled());
        assertEquals(List.of("Unknown command"), harness.dispatch("zse status"));
    }

    @Test
    void startUpAutoMapRestartsTheServerAndShutsItDownWhenTheRestartCommandFails(@TempDir Path folder) throws IOException {
        PluginHarness restarted = new PluginHarness(folder.resolve("restarted"), "1.21.4");
        restarted.loadTarget("NewTarget", "1.0.0");
        // NewTarget has no profile, so start-up auto-map changes the config and asks for the
        // restart, which stops the server.
        restarted.loadSupportExtender(STARTUP_PATCH_OFF);
        restarted.server.start();
        assertTrue(restarted.server.isStopped());

        PluginHarness failed = new PluginHarness(folder.resolve("failed"), "1.21.4");
        failed.loadTarget("NewTarget", "1.0.0");
        // Here the restart command reboot is expected to fail, so the hard shutdown is what stops
        // the server.
        failed.loadSupportExtender(STARTUP_PATCH_OFF + "autoMap: {restartCommand: reboot, hardShutdownIfRestartCommandFails: true}\n");
        failed.server.start();
        assertTrue(failed.server.isStopped());
    }

    @Test
    void joinCallsTheModernMethodFromTheCutoffAndTheLegacyOneBelow(@TempDir Path folder) throws IOException {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        RecordingPlugin modern = harness.loadTarget("ModernTarget", "2.0.0");
        RecordingPlugin legacy = harness.loadTarget("LegacyTarget", "1.9.9");
        // Both profiles set the cutoff 2.0 (2.0.0): 2.0.0 is at least that and gets the
        // UUID-and-name join, 1.9.9 is below and gets the Player join, one call each.
        harness.loadSupportExtender(STARTUP_OFF + "pluginProfiles:\n"
            + "  - {pluginName: ModernTarget, modernApiMinVersion: '2.0'}\n"
            + "  - {pluginName: LegacyTarget, modernApiMinVersion: '2.0'}\n");
        harness.server.start();
        harness.server.join("Steve");

        assertEquals(List.of("join(UUID,String) Steve"), modern.calls);
        assertEquals(List.of("join(Player) Steve"), legacy.calls);
    }

    @Test
    void advancedHooksGetJoinQuitAndCommandsNoHandlerCancelled(@TempDir Path folder) throws IOException {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        RecordingPlugin target = harness.loadTarget("HookTarget", "1.0.0");
        // Event names are read in any case, so player_join works like PLAYER_QUIT.
        harness.loadSupportExtender(STARTUP_OFF + "advancedPluginProfiles:\n"
            + "  - pluginName: HookTarget\n"
            + "    hooks: [{event: player_join}, {event: PLAYER_QUIT}, {event: PLAYER_COMMAND}]\n");
        harness.server.start();
        // Registered after start for the target plug-in, it cancels /secret, which must then not
        // reach the hook, so the recorded list holds only the join, /spawn home and the quit.
        harness.server.getPluginManager().registerEvents(new SecretCommandBlocker(), target);

        harness.server.join("Alex");
        harness.server.chat("Alex", "/spawn home");
        harness.server.chat("Alex", "/secret");
        harness.server.quit("Alex");

        assertEquals(List.of("join(Player) Alex", "command(Player,String) /spawn home", "quit(Player) Alex"), target.calls);
    }

    @Test
    void bridgesFollowAWatchedPluginBeingEnabledAndDisabled(@TempDir Path folder) throws IOException {
        PluginHarness harness = new PluginHarness(folder, "1.21.4");
        harness.loadSupportExtender(STARTUP_OFF + "pluginProfiles: [{pluginName: LateTarget}]\n");
        RecordingPlugin late = harness.loadTarget("LateTarget", "2.0.0");
        // LateTarget is loaded after the plug-in but enabled by start, so its bridge is active
        // with version 2.0.0.
        harness.server.start();

        assertTrue(harness.dispatch("zse status").contains("LateTarget: modern-adapter (2.0.0, active)"));
        // After the target is disabled, with no reload command sent, the same status line reports
        // it not installed and inactive.
        harness.server.getPluginManager().disablePlugin(late);
        assertTrue(harness.dispatch("zse status").contains("LateTarget: none (not-installed (missing or disabled), inactive)"));
    }

    @Test
    void autoMapWritesMissingProfilesOnceAndRestartsWhenAsked(@TempDir Path folder) throws IOException {
        PluginHarness first = new PluginHarness(folder, "1.21.4");
        first.loadTarget("MappedTarget", "3.1");
        // Start-up auto-map is off, so mapping happens only through the command, and
        // restartAfterCommandAutoMap makes that run stop the server.
        first.loadSupportExtender(STARTUP_PATCH_OFF + "autoMap: {runOnStartup: false, restartAfterCommandAutoMap: true}\n");
        first.server.start();

        List<String> report = first.dispatch("zse automap");
        // Two plugins are loaded, the target and the plug-in itself, so two are scanned; version
        // 3.1 is stored as 3.1.0.
        assertEquals("Auto-map: scanned 2, profiles added 1, updated 0, version mappings added 1, changed [MappedTarget]", report.get(0));
        assertTrue(first.server.isStopped());
        YamlConfiguration written = new YamlConfiguration();
        written.load(first.configFile.toFile());
        Map<?, ?> profile = written.getMapList("pluginProfiles").get(0);
        assertEquals("MappedTarget", profile.get("pluginName"));
        Map<?, ?> mapping = (Map<?, ?>) ((List<?>) profile.get("versionMappings")).get(0);
        assertEquals("3.1.0", mapping.get("pluginVersion"));
        // The legacy candidates are exactly the target's public methods taking a single Player;
        // the advanced join hook lists onPlayerJoin.
        assertEquals(List.of("onPlayerJoin", "onPlayerQuit", "onDisconnect", "broken"), mapping.get("legacyMethodCandidates"));
        Map<?, ?> advanced = written.getMapList("advancedPluginProfiles").get(0);
        assertEquals("MappedTarget", advanced.get("pluginName"));
        assertEquals(List.of("onPlayerJoin"), ((Map<?, ?>) ((List<?>) advanced.get("hooks")).get(0)).get("methodCandidates"));

        String mapped = Files.readString(first.configFile);
        // A second run on the same folder reuses the written config: mapping again adds nothing,
        // asks for no restart and leaves the file byte for byte the same.
        PluginHarness second = new PluginHarness(folder, "1.21.4");
        second.loadTarget("MappedTarget", "3.1");
        second.loadSupportExtender(null);
        second.server.start();
        assertTrue(second.dispatch("zse automap").get(1).endsWith("profiles added 0, updated 0, hooks added 0, changed []"));
        assertFalse(second.server.isStopped());
        assertEquals(mapped, Files.readString(second.configFile));
    }

    @Test
    void patchApiLowersATooNewApiVersionAndRefusesAnInvalidTarget(@TempDir Path folder) throws IOException {
        // A jar whose plugin.yml asks for api-version 1.21 on a 1.20.6 server; the class entry is
        // empty.
        Path jar = folder.resolve("plugins/Newer.jar");
        PluginHarness.writeJar(jar, Map.of(
            "plugin.yml", "name: Newer\nversion: 1.0\nmain: newer.Main\napi-version: 1.21\n",
            "newer/Main.class", ""));
        PluginHarness harness = new PluginHarness(folder, "1.20.6");
        harness.loadSupportExtender(STARTUP_OFF);
        harness.server.start();
        byte[] original = Files.readAllBytes(jar);

        // An unreadable target is refused before anything is written, so the jar bytes stay
        // identical.
        assertTrue(harness.dispatch("zse patchapi abc").contains("Invalid target API version. Use values like 1.19, 1.20, 1.21."));
        assertArrayEquals(original, Files.readAllBytes(jar));

        // A valid target rewrites plugin.yml with the version quoted and keeps the untouched jar
        // beside it as Newer.jar.zse.bak.
        assertTrue(harness.dispatch("zse patchapi 1.20").contains("Patched: Newer (api 1.21 -> 1.20; replaced jar)"));
        try (JarFile patched = new JarFile(jar.toFile())) {
            String pluginYml = new String(patched.getInputStream(patched.getJarEntry("plugin.yml")).readAllBytes());
            assertTrue(pluginYml.contains("\napi-version: '1.20'\n"));
        }
        assertArrayEquals(original, Files.readAllBytes(folder.resolve("plugins/Newer.jar.zse.bak")));
    }

    @Test
    void statusListsTheServerVersionAndEveryBinding(@TempDir Path folder) throws IOException {
        // 1.22 is above the tested maximum, so status says best-effort; with no pluginProfiles the
        // base binding is for BasePlugin, and a profile for a plugin not installed shows as
        // inactive.
        PluginHarness harness = new PluginHarness(folder, "1.22");
        harness.loadTarget("BasePlugin", "1.0.0");
        harness.loadSupportExtender(STARTUP_OFF + "advancedPluginProfiles: [{pluginName: Missing}]\n");
        harness.server.start();

        List<String> status = harness.dispatch("zse status");
        assertEquals("Server 1.22-R0.1-SNAPSHOT: best-effort", status.get(0));
        assertEquals("Tested range: 1.0.0 to 1.21.11", status.get(1));
        assertTrue(status.get(2).startsWith("Working versions: 1.19, 1.19.1, "));
        assertEquals(List.of("BasePlugin: legacy-adapter (1.0.0, active)",
            "Missing: advanced-none (not-installed (missing or disabled), inactive)"), status.subList(3, status.size()));
    }

    /**
     * Cancels /secret before the plug-in's MONITOR handler sees it.
     */
    public static final class SecretCommandBlocker implements Listener {
        /**
         * LOWEST runs before other handlers; for any other command the flag is set to false.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onCommand(PlayerCommandPreprocessEvent event) {
            event.setCancelled(event.getMessage().startsWith("/secret"));
        }
    }
}
