/*
 * Adds or updates entries in the config's pluginProfiles list for each installed plugin, using
 * reflection over the plugin's main class. generateAndPersistMissingProfiles copies the raw
 * profile maps and indexes them by normalized plugin name and alias. For each installed plugin
 * except this one and the excluded names, it finds or appends a profile, merges aliases and
 * upserts a version mapping for the plugin's current version. Candidates come from public instance
 * methods shaped like (UUID, String) for modern or (Player) for legacy, ranked by name keywords,
 * with settings defaults when nothing matches. The config is set and saved once at the end, and
 * only when a profile was added or changed.
 */
package dev.example.supportextender.integration.baseplugin;

import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.integration.shared.PluginRuntimeCompat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Scans installed plugins and generates missing {@code pluginProfiles} entries
 * with candidate method mappings inferred from plugin class signatures.
 */
public final class PluginProfileAutoMapper {
    /**
     * Supplies the config, the server's plugin manager, this plugin's own name and saveConfig.
     */
    private final SupportExtenderPlugin owner;

    public PluginProfileAutoMapper(SupportExtenderPlugin owner) {
        this.owner = owner;
    }

    /**
     * Generate profile entries for installed plugins and persist missing ones.
     *
     * @param existingProfiles currently loaded profiles from config
     * @param settings auto-mapping controls
     * @return outcome with added profile count
     */
    public AutoMapResult generateAndPersistMissingProfiles(List<BridgeSettings> existingProfiles,
                                                           AutoMapSettings settings) {
        // Profiles are copied into string-keyed maps so they can be edited and written back as a
        // whole list.
        List<Map<?, ?>> existingRawProfiles = owner.getConfig().getMapList("pluginProfiles");
        List<Map<String, Object>> writableProfiles = new ArrayList<>(existingRawProfiles.size());
        for (Map<?, ?> raw : existingRawProfiles) {
            writableProfiles.add(copyProfile(raw));
        }

        // Maps normalized name and alias keys to positions in writableProfiles; with putIfAbsent,
        // the first profile claiming a key keeps it.
        Map<String, Integer> profileIndexByPluginKey = indexProfilesByCandidates(writableProfiles);
        Set<String> excludedPluginKeys = new LinkedHashSet<>(settings.excludedPluginNames());
        // This plugin's own key is always excluded, so it never builds a profile for itself.
        excludedPluginKeys.add(BridgeProfileLoader.normalizedPluginKey(owner.getName()));

        for (BridgeSettings profile : existingProfiles) {
            for (String candidate : profile.pluginNameCandidates()) {
                // Keys known only from loaded profiles get -1; resolveProfileIndex treats negative
                // values as no match, and putIfAbsent leaves any real index from the raw list in
                // place.
                profileIndexByPluginKey.putIfAbsent(BridgeProfileLoader.normalizedPluginKey(candidate), -1);
            }
        }

        int addedProfileCount = 0;
        int updatedProfileCount = 0;
        int addedVersionMappingCount = 0;
        Set<String> changedPluginNames = new LinkedHashSet<>();
        Plugin[] installedPlugins = owner.getServer().getPluginManager().getPlugins();
        for (Plugin plugin : installedPlugins) {
            if (plugin == null) {
                continue;
            }
            String pluginName = plugin.getName();
            String pluginKey = BridgeProfileLoader.normalizedPluginKey(pluginName);
            if (pluginKey.isBlank() || excludedPluginKeys.contains(pluginKey)) {
                continue;
            }

            List<String> aliases = extractAliases(plugin, pluginName);
            // Scans the runtime class of the plugin object; getMethods includes inherited public
            // methods, so base-class methods can also qualify.
            List<String> methodCandidatesFromModern = discoverModernCandidates(plugin.getClass(), settings.maxMethodCandidates());
            List<String> methodCandidatesFromLegacy = discoverLegacyCandidates(plugin.getClass(), settings.maxMethodCandidates());
            // When reflection finds no matching signature, the configured defaults are used so the
            // mapping is never empty.
            List<String> modernMethodCandidates = methodCandidatesFromModern.isEmpty()
                    ? settings.defaultModernMethodCandidates()
                    : methodCandidatesFromModern;
            List<String> legacyMethodCandidates = methodCandidatesFromLegacy.isEmpty()
                    ? settings.defaultLegacyMethodCandidates()
                    : methodCandidatesFromLegacy;
            int profileIndex = resolveProfileIndex(profileIndexByPluginKey, pluginName, aliases);
            // A negative index means neither the name nor any alias matched an existing profile,
            // so a new one is appended and its position becomes the index.
            boolean newlyCreatedProfile = profileIndex < 0;
            if (newlyCreatedProfile) {
                writableProfiles.add(newProfile(
                    pluginName,
                    aliases,
                    settings
                ));
                profileIndex = writableProfiles.size() - 1;
                addedProfileCount++;
            }
            Map<String, Object> profile = writableProfiles.get(profileIndex);
            boolean changed = false;

            // For a freshly created profile the stored aliases already equal the discovered ones,
            // so this returns false and the change comes from the version mapping.
            if (mergeAliases(profile, aliases, pluginName)) {
                changed = true;
            }

            VersionMappingUpsertResult mappingResult = upsertVersionMapping(
                profile,
                PluginRuntimeCompat.pluginVersion(plugin),
                modernMethodCandidates,
                legacyMethodCandidates,
                settings.maxMethodCandidates()
            );
            // A new profile has no mappings, so the upsert always adds one and reports changed;
            // updatedProfileCount therefore counts only pre-existing profiles.
            changed |= mappingResult.changed();
            addedVersionMappingCount += mappingResult.addedMapping() ? 1 : 0;

            if (newlyCreatedProfile || changed) {
                changedPluginNames.add(pluginName);
            }
            if (!newlyCreatedProfile && changed) {
                updatedProfileCount++;
            }

            // Registering keys right away means a later plugin in this loop whose name or alias
            // matches reuses this profile instead of appending a duplicate.
            registerProfileCandidates(profileIndexByPluginKey, profileIndex, profile);
            for (String alias : aliases) {
                profileIndexByPluginKey.putIfAbsent(BridgeProfileLoader.normalizedPluginKey(alias), profileIndex);
            }
            profileIndexByPluginKey.putIfAbsent(pluginKey, profileIndex);
        }

        // Adding a mapping for a new version also counts as an update, so a plugin upgrade alone
        // triggers a save.
        boolean changedConfig = addedProfileCount > 0 || updatedProfileCount > 0;
        if (changedConfig) {
            // The whole list is replaced, including profiles that were copied and left unchanged.
            owner.getConfig().set("pluginProfiles", writableProfiles);
            owner.saveConfig();
        }

        // The first count is every installed plugin, including null, excluded and unchanged ones.
        return new AutoMapResult(
            installedPlugins.length,
            addedProfileCount,
            updatedProfileCount,
            addedVersionMappingCount,
            List.copyOf(changedPluginNames),
            changedConfig
        );
    }

    /**
     * Checks the plugin's own name first, then aliases in their order, and returns the first
     * non-negative index, or -1 if none is found.
     */
    private static int resolveProfileIndex(Map<String, Integer> profileIndexByPluginKey,
                                           String pluginName,
                                           List<String> aliases) {
        Integer index = profileIndexByPluginKey.get(BridgeProfileLoader.normalizedPluginKey(pluginName));
        if (index != null && index >= 0) {
            return index;
        }
        for (String alias : aliases) {
            Integer aliasIndex = profileIndexByPluginKey.get(BridgeProfileLoader.normalizedPluginKey(alias));
            if (aliasIndex != null && aliasIndex >= 0) {
                return aliasIndex;
            }
        }
        return -1;
    }

    private static Map<String, Integer> indexProfilesByCandidates(List<Map<String, Object>> profiles) {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < profiles.size(); i++) {
            registerProfileCandidates(index, i, profiles.get(i));
        }
        return index;
    }

    /**
     * readString never returns null, so only blank names are skipped; alias keys come from the
     * trimmed, non-blank aliases list.
     */
    private static void registerProfileCandidates(Map<String, Integer> index, int profileIndex, Map<String, Object> profile) {
        String pluginName = readString(profile.get("pluginName"));
        if (pluginName != null && !pluginName.isBlank()) {
            index.putIfAbsent(BridgeProfileLoader.normalizedPluginKey(pluginName), profileIndex);
        }
        for (String alias : readStringList(profile.get("aliases"))) {
            index.putIfAbsent(BridgeProfileLoader.normalizedPluginKey(alias), profileIndex);
        }
    }

    /**
     * Top-level candidates and the minimum API version come from settings defaults, while
     * discovered candidates go only into version mappings.
     */
    private static Map<String, Object> newProfile(String pluginName,
                                                  List<String> aliases,
                                                  AutoMapSettings settings) {
        Map<String, Object> generatedProfile = new LinkedHashMap<>();
        generatedProfile.put("pluginName", pluginName);
        generatedProfile.put("aliases", new ArrayList<>(aliases));
        generatedProfile.put("modernApiMinVersion", settings.defaultModernApiMinVersion().toString());
        generatedProfile.put("modernMethodCandidates", settings.defaultModernMethodCandidates());
        generatedProfile.put("legacyMethodCandidates", settings.defaultLegacyMethodCandidates());
        generatedProfile.put("versionMappings", new ArrayList<Map<String, Object>>());
        // Tags the entry with a fixed generator label and its creation time in Unix epoch seconds.
        generatedProfile.put("generatedBy", "zSupportExtenderAutoMap");
        generatedProfile.put("generatedAtEpochSecond", Instant.now().getEpochSecond());
        return generatedProfile;
    }

    /**
     * Returns true only when the profile's alias list was rewritten; discovered aliases equal to
     * the plugin name, ignoring case, are never added.
     */
    private static boolean mergeAliases(Map<String, Object> profile,
                                        List<String> discoveredAliases,
                                        String pluginName) {
        List<String> existingAliases = readStringList(profile.get("aliases"));
        LinkedHashSet<String> merged = new LinkedHashSet<>(existingAliases);
        for (String alias : discoveredAliases) {
            if (!alias.equalsIgnoreCase(pluginName)) {
                merged.add(alias);
            }
        }
        // Merged starts from the existing aliases, so an equal list means nothing new was added.
        // Duplicates in the stored list shrink merged: [A, A] becomes [A], so the list is
        // rewritten deduplicated, and [A, A] plus a new B is rewritten as [A, B].
        if (new ArrayList<>(merged).equals(existingAliases)) {
            return false;
        }
        profile.put("aliases", new ArrayList<>(merged));
        return true;
    }

    /**
     * Updates only the first mapping whose normalized version equals the current one and returns
     * right after it; otherwise appends a new mapping and reports it as added.
     */
    private static VersionMappingUpsertResult upsertVersionMapping(Map<String, Object> profile,
                                                                   String pluginVersionRaw,
                                                                   List<String> discoveredModernCandidates,
                                                                   List<String> discoveredLegacyCandidates,
                                                                   int maxMethodCandidates) {
        // readVersionMappings builds new maps, so edits reach the profile only through the put of
        // the list below.
        List<Map<String, Object>> mappings = readVersionMappings(profile.get("versionMappings"));
        String versionKey = VersionMethodMapping.normalizeVersionKey(pluginVersionRaw);
        for (Map<String, Object> mapping : mappings) {
            String existingKey = VersionMethodMapping.normalizeVersionKey(readString(mapping.get("pluginVersion")));
            if (!existingKey.equals(versionKey)) {
                continue;
            }

            boolean changed = false;
            List<String> mergedModern = mergeMethodCandidates(
                readStringList(mapping.get("modernMethodCandidates")),
                discoveredModernCandidates,
                maxMethodCandidates
            );
            List<String> mergedLegacy = mergeMethodCandidates(
                readStringList(mapping.get("legacyMethodCandidates")),
                discoveredLegacyCandidates,
                maxMethodCandidates
            );

            // Merging and capping can change the list even with no new names, for example when the
            // stored list exceeds the cap or holds duplicates.
            if (!mergedModern.equals(readStringList(mapping.get("modernMethodCandidates")))) {
                mapping.put("modernMethodCandidates", mergedModern);
                changed = true;
            }
            if (!mergedLegacy.equals(readStringList(mapping.get("legacyMethodCandidates")))) {
                mapping.put("legacyMethodCandidates", mergedLegacy);
                changed = true;
            }

            String existingStoredVersion = readString(mapping.get("pluginVersion"));
            // Rewrites a stored version whose form differs from its normalized key, so later runs
            // compare the normalized form directly.
            if (existingStoredVersion == null || !existingStoredVersion.equals(versionKey)) {
                mapping.put("pluginVersion", versionKey);
                changed = true;
            }
            if (changed) {
                mapping.put("generatedBy", "zSupportExtenderAutoMap");
                mapping.put("generatedAtEpochSecond", Instant.now().getEpochSecond());
                // Non-map items dropped while reading are not included when the list is written
                // back.
                profile.put("versionMappings", mappings);
            }
            return new VersionMappingUpsertResult(changed, false);
        }

        Map<String, Object> newMapping = new LinkedHashMap<>();
        newMapping.put("pluginVersion", versionKey);
        newMapping.put("modernMethodCandidates", new ArrayList<>(discoveredModernCandidates));
        newMapping.put("legacyMethodCandidates", new ArrayList<>(discoveredLegacyCandidates));
        newMapping.put("generatedBy", "zSupportExtenderAutoMap");
        newMapping.put("generatedAtEpochSecond", Instant.now().getEpochSecond());
        mappings.add(newMapping);
        profile.put("versionMappings", mappings);
        return new VersionMappingUpsertResult(true, true);
    }

    /**
     * Existing names keep their order and priority; discovered ones fill only the remaining room.
     * Existing [a, b] plus [c, a] with cap 2 stays [a, b], and with cap 3 becomes [a, b, c].
     */
    private static List<String> mergeMethodCandidates(List<String> existing,
                                                      List<String> discovered,
                                                      int maxMethodCandidates) {
        LinkedHashSet<String> merged = new LinkedHashSet<>(existing);
        merged.addAll(discovered);
        // A cap of zero or less still keeps one entry.
        return merged.stream().limit(Math.max(1, maxMethodCandidates)).toList();
    }

    private static List<Map<String, Object>> readVersionMappings(Object rawValue) {
        if (rawValue instanceof List<?> rawList) {
            List<Map<String, Object>> mappings = new ArrayList<>(rawList.size());
            for (Object item : rawList) {
                if (item instanceof Map<?, ?> rawMap) {
                    Map<String, Object> copied = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                        if (entry.getKey() == null) {
                            continue;
                        }
                        copied.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    mappings.add(copied);
                }
            }
            return mappings;
        }
        return new ArrayList<>();
    }

    private static List<String> discoverLegacyCandidates(Class<?> pluginClass, int maxCandidates) {
        Map<String, Integer> scores = new LinkedHashMap<>();
        // Overloads share one name, so each name keeps the highest score among its qualifying
        // overloads.
        for (Method method : pluginClass.getMethods()) {
            if (isLegacySignature(method)) {
                scores.merge(method.getName(), scoreMethodName(method), Math::max);
            }
        }
        return pickTopCandidates(scores, maxCandidates);
    }

    private static List<String> discoverModernCandidates(Class<?> pluginClass, int maxCandidates) {
        Map<String, Integer> scores = new LinkedHashMap<>();
        for (Method method : pluginClass.getMethods()) {
            if (isModernSignature(method)) {
                scores.merge(method.getName(), scoreMethodName(method), Math::max);
            }
        }
        return pickTopCandidates(scores, maxCandidates);
    }

    private static boolean isLegacySignature(Method method) {
        if (method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
            return false;
        }
        Class<?>[] parameters = method.getParameterTypes();
        // Accepts any Player subtype as the single parameter.
        return parameters.length == 1 && Player.class.isAssignableFrom(parameters[0]);
    }

    private static boolean isModernSignature(Method method) {
        if (method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
            return false;
        }
        Class<?>[] parameters = method.getParameterTypes();
        // The first parameter may be UUID or a subtype, while the second must be exactly String.
        return parameters.length == 2
                && UUID.class.isAssignableFrom(parameters[0])
                && String.class.equals(parameters[1]);
    }

    /**
     * Ranks by score descending, breaking ties by name ascending, so results do not depend on
     * reflection order; at least one name is returned if any exist.
     */
    private static List<String> pickTopCandidates(Map<String, Integer> scores, int maxCandidates) {
        return scores.entrySet().stream()
                .sorted(Comparator
                        .comparingInt(Map.Entry<String, Integer>::getValue)
                        .reversed()
                        .thenComparing(Map.Entry::getKey))
                .map(Map.Entry::getKey)
                .limit(Math.max(1, maxCandidates))
                .toList();
    }

    /**
     * Keyword scores add up. onPlayerJoin returning void scores 80+30+10+10=130, onPlayerConnect
     * scores 45+30+10+10=95, and handleDisconnect scores only 20+10=30.
     */
    private static int scoreMethodName(Method method) {
        String methodName = method.getName().toLowerCase(Locale.ROOT);
        int score = 0;
        if (methodName.contains("join")) {
            score += 80;
        }
        if (methodName.contains("login")) {
            score += 60;
        }
        // Removing disconnect first keeps it from counting as connect, though a name with both
        // words still scores.
        if (methodName.replace("disconnect", "").contains("connect")) {
            score += 45;
        }
        if (methodName.contains("player")) {
            score += 30;
        }
        if (methodName.contains("track")) {
            score += 20;
        }
        if (methodName.contains("handle")) {
            score += 20;
        }
        if (methodName.startsWith("on")) {
            score += 10;
        }
        if (void.class.equals(method.getReturnType())) {
            score += 10;
        }
        return score;
    }

    /**
     * Trims the plugin's provided names, drops nulls, blanks and its own name ignoring case, and
     * removes exact duplicates while keeping first-seen order.
     */
    private static List<String> extractAliases(Plugin plugin, String pluginName) {
        Set<String> aliases = new LinkedHashSet<>();
        for (String alias : PluginRuntimeCompat.providedPlugins(plugin)) {
            if (alias == null) {
                continue;
            }
            String cleaned = alias.trim();
            if (cleaned.isEmpty() || cleaned.equalsIgnoreCase(pluginName)) {
                continue;
            }
            aliases.add(cleaned);
        }
        return List.copyOf(aliases);
    }

    /**
     * Keys are turned into strings and null keys are dropped; values are placed into the new map
     * as they are.
     */
    private static Map<String, Object> copyProfile(Map<?, ?> rawProfile) {
        Map<String, Object> copied = new LinkedHashMap<>();
        if (rawProfile == null || rawProfile.isEmpty()) {
            return copied;
        }
        for (Map.Entry<?, ?> entry : rawProfile.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            copied.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return copied;
    }

    /**
     * Returns an empty string for null, so callers never need a null check.
     */
    private static String readString(Object rawValue) {
        if (rawValue == null) {
            return "";
        }
        return String.valueOf(rawValue).trim();
    }

    /**
     * Anything that is not a list yields an empty list; null and blank items are dropped and the
     * rest trimmed, with order kept.
     */
    private static List<String> readStringList(Object rawValue) {
        if (rawValue instanceof List<?> rawList) {
            return rawList.stream()
                    .filter(item -> item != null)
                    .map(String::valueOf)
                    .map(String::trim)
                    .filter(value -> !value.isEmpty())
                    .toList();
        }
        return List.of();
    }

    /**
     * changed marks any edit to the profile's mappings; addedMapping is true only when a new
     * version entry was appended.
     */
    private record VersionMappingUpsertResult(boolean changed, boolean addedMapping) {
    }
}
