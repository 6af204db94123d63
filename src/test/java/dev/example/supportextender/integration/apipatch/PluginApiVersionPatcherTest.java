/*
 * Builds plug-in jars in a temporary folder with PluginHarness.writeJar, runs
 * PluginApiVersionPatcher.patch over that folder, and checks the returned counts and lists and the
 * plugin.yml left inside each jar. The first case expects api-version to drop from 1.21 to 1.20
 * and a main class the jar lacks to be repointed at fresh.pkg.MovedPlugin, even though Helper's
 * bytes also name JavaPlugin. The second covers a jar excluded by name, a jar without plugin.yml,
 * one already at an older api-version and one whose main class has no candidate.
 */
package dev.example.supportextender.integration.apipatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.example.supportextender.PluginHarness;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginApiVersionPatcherTest {
    private static final Logger LOGGER = Logger.getLogger("PluginApiVersionPatcherTest");

    /**
     * Reads plugin.yml straight from the rewritten jar as UTF-8 so the assertions compare the
     * exact text, CRLF endings included.
     */
    private static String pluginYml(Path jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            return new String(jarFile.getInputStream(jarFile.getJarEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void aMissingMainClassIsRepointedKeepingCrlfAndTheFinalNewline(@TempDir Path plugins) throws IOException {
        Path jar = plugins.resolve("Moved.jar");
        PluginHarness.writeJar(jar, Map.of(
            "plugin.yml", "name: Moved\r\nmain: old.pkg.MovedPlugin\r\napi-version: \"1.21\" # newest\r\n",
            "fresh/pkg/MovedPlugin.class", "org/bukkit/plugin/java/JavaPlugin",
            "fresh/pkg/Helper.class", "org/bukkit/plugin/java/JavaPlugin"));

        PluginApiPatchResult result = PluginApiVersionPatcher.patch(plugins.toFile(), "1.20", false, Set.of(), LOGGER);

        assertEquals(List.of("Moved (api 1.21 -> 1.20, main old.pkg.MovedPlugin -> fresh.pkg.MovedPlugin; replaced jar)"),
            result.patchedPlugins());
        // The rewritten text keeps CRLF and the final newline, writes the version single-quoted
        // and loses the trailing # newest comment.
        assertEquals("name: Moved\r\nmain: fresh.pkg.MovedPlugin\r\napi-version: '1.20'\r\n", pluginYml(jar));
        assertFalse(Files.exists(plugins.resolve("Moved.jar.zse.bak")));
    }

    @Test
    void excludedJarsJarsWithoutPluginYmlAndUnfixableMainsAreReported(@TempDir Path plugins) throws IOException {
        PluginHarness.writeJar(plugins.resolve("zSupportExtender-1.0.0.jar"), Map.of("plugin.yml", "name: z\napi-version: 1.21\n"));
        PluginHarness.writeJar(plugins.resolve("library.jar"), Map.of("lib/Util.class", ""));
        PluginHarness.writeJar(plugins.resolve("Current.jar"), Map.of("plugin.yml", "name: 'Current Plugin'\nmain: a.Main\napi-version: 1.19\n",
            "a/Main.class", ""));
        PluginHarness.writeJar(plugins.resolve("Lost.jar"), Map.of("plugin.yml", "name: Lost\nmain: gone.Main\n",
            "other/Thing.class", "org/bukkit/plugin/java/JavaPlugin"));

        // An empty YamlConfiguration yields the default exclusion list, which is expected to match
        // the zSupportExtender jar by name.
        PluginApiPatchResult result = PluginApiVersionPatcher.patch(plugins.toFile(), "1.20", true,
            ApiPatcherSettings.fromConfig(new org.bukkit.configuration.file.YamlConfiguration()).excludeJarNameContains(), LOGGER);

        // Four jars are scanned but only Current.jar and Lost.jar count as plug-ins: library.jar
        // has no plugin.yml and the excluded jar is not counted.
        assertEquals(4, result.scannedJarCount());
        assertEquals(2, result.pluginJarCount());
        assertEquals(List.of(), result.patchedPlugins());
        // Current is reported by its unquoted plugin.yml name because 1.19 is already at or below
        // 1.20, the excluded jar by its file name, and library.jar appears in no list.
        assertEquals(List.of("Current Plugin (no patch needed)", "zSupportExtender-1.0.0.jar (excluded)"),
            result.skippedPlugins());
        assertEquals(List.of("Lost.jar: missing main class gone.Main and no replacement candidate found"), result.errors());
    }
}
