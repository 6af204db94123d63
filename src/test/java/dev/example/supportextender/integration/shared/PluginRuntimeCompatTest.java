/*
 * Checks that PluginRuntimeCompat.pluginVersion and providedPlugins read a plug-in's
 * getPluginMeta() first and fall back to its plugin.yml description. MetaPlugin and the Meta
 * record supply the getPluginMeta, getVersion and getProvidedPlugins methods, and the test swaps
 * meta between calls.
 */
package dev.example.supportextender.integration.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.example.supportextender.PluginHarness;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class PluginRuntimeCompatTest {

    @Test
    void pluginMetaIsReadBeforeTheDescription() {
        MetaPlugin plugin = new MetaPlugin();
        plugin.init(null, PluginHarness.description("name: Meta\nversion: 1.0\nprovides: [DescribedAlias, MetaAlias]\n"), null);

        plugin.meta = new Meta("2.0", List.of(" MetaAlias ", ""));
        assertEquals("2.0", PluginRuntimeCompat.pluginVersion(plugin));
        // Meta names come first, trimmed and without blanks, and description names follow without
        // repeating MetaAlias; with a blank version and a null list the description alone is used.
        assertEquals(List.of("MetaAlias", "DescribedAlias"), PluginRuntimeCompat.providedPlugins(plugin));

        plugin.meta = new Meta(" ", null);
        assertEquals("1.0", PluginRuntimeCompat.pluginVersion(plugin));
        assertEquals(List.of("DescribedAlias", "MetaAlias"), PluginRuntimeCompat.providedPlugins(plugin));
    }

    public static final class MetaPlugin extends JavaPlugin {
        Meta meta;

        public Meta getPluginMeta() {
            return meta;
        }
    }

    public record Meta(String getVersion, List<String> getProvidedPlugins) {
    }
}
