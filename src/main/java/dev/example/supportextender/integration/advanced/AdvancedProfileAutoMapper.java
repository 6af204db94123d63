package dev.example.supportextender.integration.advanced;

import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.integration.baseplugin.AutoMapSettings;
import dev.example.supportextender.integration.baseplugin.BridgeProfileLoader;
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
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class AdvancedProfileAutoMapper {
	/** Plugin instance used for server and config access. */
private final SupportExtenderPlugin owner;

	/**
	 * Creates advanced profile automapper with plugin owner context.
	 *
	 * @param owner plugin instance used for server/config access
	 */
	public AdvancedProfileAutoMapper(SupportExtenderPlugin owner) {
		this.owner = owner;
	}

	/**
	 * Scans currently loaded plugins and persists discovered advanced profile mappings.
	 *
	 * @param settings automapper behavior settings
	 * @return immutable mapping summary
	 */
public AdvancedAutoMapResult generateAndPersistMissingProfiles(AutoMapSettings settings) {
	// Each raw map is copied into a mutable map with string keys, so profile edits below never
	// touch the config's own maps; config is written only through the set call further down.
	List<Map<?, ?>> existingRawProfiles = this.owner.getConfig().getMapList("advancedPluginProfiles");
	List<Map<String, Object>> writableProfiles = new ArrayList<>(existingRawProfiles.size());
	for (Map<?, ?> raw : existingRawProfiles) {
		writableProfiles.add(copyProfile(raw));
	}
	// The index is built with putIfAbsent, so when two stored profiles share a name or alias, the
	// earlier profile in the list owns that key.
	Map<String, Integer> profileIndexByPluginKey = indexProfilesByCandidates(writableProfiles);
	Set<String> excludedKeys = new LinkedHashSet<>(settings.excludedPluginNames());
	excludedKeys.add(BridgeProfileLoader.normalizedPluginKey(this.owner.getName()));
	int addedProfileCount = 0;
	int updatedProfileCount = 0;
	int addedHookCount = 0;
	Set<String> changedPluginNames = new LinkedHashSet<>();
	Plugin[] installedPlugins = this.owner.getServer().getPluginManager().getPlugins();
	for (Plugin plugin : installedPlugins) {
		if (plugin == null) {
			continue;
		}
		String pluginName = plugin.getName();
		String pluginKey = BridgeProfileLoader.normalizedPluginKey(pluginName);
		// excludedKeys is matched against normalized keys, so an excluded name matches only if its
		// normalized form is stored in the set.
		if (pluginKey.isBlank() || excludedKeys.contains(pluginKey)) {
			continue;
		}
		List<String> aliases = extractAliases(plugin, pluginName);
		List<HookCandidate> hookCandidates = discoverHookCandidates(plugin.getClass(), settings.maxMethodCandidates());
		// A plugin with no matching methods still gets a PLAYER_JOIN hook with three default
		// method names, so every scanned plugin yields at least one hook.
		if (hookCandidates.isEmpty()) {
			hookCandidates = List.of(new HookCandidate(
					AdvancedHookEvent.PLAYER_JOIN,
					AdvancedHookSignature.PLAYER,
					List.of("onPlayerJoin", "handleJoin", "trackJoin")
			));
		}
		int profileIndex = resolveProfileIndex(profileIndexByPluginKey, pluginName, aliases);
		boolean newlyCreatedProfile = profileIndex < 0;
		if (newlyCreatedProfile) {
			writableProfiles.add(newProfile(pluginName, aliases));
			profileIndex = writableProfiles.size() - 1;
			addedProfileCount++;
		}
		Map<String, Object> profile = writableProfiles.get(profileIndex);
		boolean changed = false;
		if (mergeAliases(profile, aliases, pluginName)) {
			changed = true;
		}
		for (HookCandidate hookCandidate : hookCandidates) {
			HookUpsertResult upsertResult = upsertHook(profile, hookCandidate, settings.maxMethodCandidates());
			changed |= upsertResult.changed();
			addedHookCount += upsertResult.addedHook() ? 1 : 0;
		}
		// A new profile is always reported as changed, but it counts only as added, never as
		// updated.
		if (newlyCreatedProfile || changed) {
			changedPluginNames.add(pluginName);
		}
		if (!newlyCreatedProfile && changed) {
			updatedProfileCount++;
		}
		// Registered after processing so a later plugin that shares a name or alias resolves to
		// this profile instead of creating a duplicate. putIfAbsent never reassigns a key.
		registerProfileCandidates(profileIndexByPluginKey, profileIndex, profile);
		for (String alias : aliases) {
			profileIndexByPluginKey.putIfAbsent(BridgeProfileLoader.normalizedPluginKey(alias), profileIndex);
		}
		profileIndexByPluginKey.putIfAbsent(pluginKey, profileIndex);
	}
	// A hook added to an existing profile sets changed, so it is already counted in
	// updatedProfileCount. addedHookCount alone never needs to trigger a save.
	boolean changedConfig = addedProfileCount > 0 || updatedProfileCount > 0;
	if (changedConfig) {
		this.owner.getConfig().set("advancedPluginProfiles", writableProfiles);
		this.owner.saveConfig();
	}
	// The first count includes null, blank-key and excluded plugins, not only the scanned ones.
	return new AdvancedAutoMapResult(
			installedPlugins.length,
			addedProfileCount,
			updatedProfileCount,
			addedHookCount,
			List.copyOf(changedPluginNames),
			changedConfig
	);
}

	/**
	 * Resolves existing profile index by plugin name or known aliases.
	 *
	 * @param profileIndexByPluginKey index map keyed by normalized plugin name and aliases
	 * @param pluginName current plugin name
	 * @param aliases discovered aliases
	 * @return profile index, or {@code -1} when no existing mapping was found
	 */
	private static int resolveProfileIndex(
			Map<String, Integer> profileIndexByPluginKey,
			String pluginName,
			List<String> aliases
	) {
		// The plugin's own name is checked before aliases, and aliases are tried in the order
		// discovered.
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

	/**
	 * Builds lookup index from existing profiles keyed by normalized names and aliases.
	 *
	 * @param profiles writable raw profile entries
	 * @return profile index map
	 */
	private static Map<String, Integer> indexProfilesByCandidates(List<Map<String, Object>> profiles) {
		Map<String, Integer> index = new LinkedHashMap<>();
		for (int i = 0; i < profiles.size(); i++) {
			registerProfileCandidates(index, i, profiles.get(i));
		}
		return index;
	}

	/**
	 * Registers profile plugin name and alias keys into lookup index.
	 *
	 * @param index lookup index to update
	 * @param profileIndex profile entry index
	 * @param profile raw profile entry
	 */
	private static void registerProfileCandidates(
			Map<String, Integer> index,
			int profileIndex,
			Map<String, Object> profile
	) {
		String pluginName = readString(profile.get("pluginName"));
		if (pluginName != null && !pluginName.isBlank()) {
			index.putIfAbsent(BridgeProfileLoader.normalizedPluginKey(pluginName), profileIndex);
		}
		for (String alias : readStringList(profile.get("aliases"))) {
			index.putIfAbsent(BridgeProfileLoader.normalizedPluginKey(alias), profileIndex);
		}
	}

	/**
	 * Creates new advanced profile map entry with default keys.
	 *
	 * @param pluginName resolved plugin name
	 * @param aliases discovered aliases
	 * @return new mutable profile map
	 */
	private static Map<String, Object> newProfile(String pluginName, List<String> aliases) {
		// The lists are mutable so that later alias merges and hook appends can modify them in
		// place.
		Map<String, Object> profile = new LinkedHashMap<>();
		profile.put("pluginName", pluginName);
		profile.put("aliases", new ArrayList<>(aliases));
		profile.put("hooks", new ArrayList<>());
		profile.put("generatedBy", "zSupportExtenderAutoMap");
		profile.put("generatedAtEpochSecond", Instant.now().getEpochSecond());
		return profile;
	}

	/**
	 * Merges discovered aliases into existing profile and returns whether change occurred.
	 *
	 * @param profile target profile map
	 * @param discoveredAliases discovered aliases
	 * @param pluginName plugin name that is never stored as an alias
	 * @return {@code true} when aliases changed
	 */
	private static boolean mergeAliases(Map<String, Object> profile, List<String> discoveredAliases, String pluginName) {
		List<String> existingAliases = readStringList(profile.get("aliases"));
		LinkedHashSet<String> merged = new LinkedHashSet<>(existingAliases);
		for (String alias : discoveredAliases) {
			// Only newly discovered aliases are filtered against the plugin name. An alias equal
			// to the name that is already stored is kept.
			if (!alias.equalsIgnoreCase(pluginName)) {
				merged.add(alias);
			}
		}
		// The set starts from the existing aliases, so an equal list means nothing new was added.
		// Duplicates also shrink the set: existing [A, A] gives {A}, and the aliases are rewritten
		// as [A]; [A, A] plus a new B is rewritten as [A, B].
		if (new ArrayList<>(merged).equals(existingAliases)) {
			return false;
		}
		profile.put("aliases", new ArrayList<>(merged));
		return true;
	}

	/**
	 * Inserts or updates one hook entry in profile hooks list.
	 *
	 * @param profile target profile map
	 * @param hookCandidate discovered hook candidate
	 * @param maxMethodCandidates maximum number of method names per hook
	 * @return mutation result for the requested hook upsert operation
	 */
	private static HookUpsertResult upsertHook(
			Map<String, Object> profile,
			HookCandidate hookCandidate,
			int maxMethodCandidates
	) {
		List<Map<String, Object>> hooks = readHooks(profile.get("hooks"));
		for (Map<String, Object> hook : hooks) {
			AdvancedHookEvent event = AdvancedHookEvent.fromRaw(readString(hook.get("event")));
			AdvancedHookSignature signature = AdvancedHookSignature.fromRaw(readString(hook.get("signature")));
			if (event == hookCandidate.event() && signature == hookCandidate.signature()) {
				boolean changed = false;
				// Existing names stay first and discovered ones are appended, then the list is
				// capped. For example, existing [a, b, c], discovered [d] and a cap of 3 give [a,
				// b, c], which is unchanged.
				List<String> mergedMethods = mergeMethodCandidates(
						readStringList(hook.get("methodCandidates")),
						hookCandidate.methodCandidates(),
						maxMethodCandidates
				);
				// Compared against the trimmed list with blanks removed, so a stored list that has
				// blank or padded entries is rewritten even when no new name is added.
				if (!mergedMethods.equals(readStringList(hook.get("methodCandidates")))) {
					hook.put("methodCandidates", mergedMethods);
					changed = true;
				}
				// fromRaw matched this row even if the stored text is not the exact enum name, so
				// the canonical name is written back and counted as a change.
				if (!hookCandidate.event().name().equals(readString(hook.get("event")))) {
					hook.put("event", hookCandidate.event().name());
					changed = true;
				}
				if (!hookCandidate.signature().name().equals(readString(hook.get("signature")))) {
					hook.put("signature", hookCandidate.signature().name());
					changed = true;
				}
				if (changed) {
					hook.put("generatedBy", "zSupportExtenderAutoMap");
					hook.put("generatedAtEpochSecond", Instant.now().getEpochSecond());
					// Required because readHooks returns copies; without this put, the merged
					// method names and rewritten event or signature would be lost.
					profile.put("hooks", hooks);
				}
				return new HookUpsertResult(changed, false);
			}
		}
		Map<String, Object> hook = new LinkedHashMap<>();
		hook.put("event", hookCandidate.event().name());
		hook.put("signature", hookCandidate.signature().name());
		hook.put("methodCandidates", new ArrayList<>(hookCandidate.methodCandidates()));
		hook.put("generatedBy", "zSupportExtenderAutoMap");
		hook.put("generatedAtEpochSecond", Instant.now().getEpochSecond());
		hooks.add(hook);
		profile.put("hooks", hooks);
		return new HookUpsertResult(true, true);
	}

	/**
	 * Converts raw hooks section into mutable hook map list.
	 *
	 * @param rawValue raw hooks value from config map
	 * @return mutable hook map list
	 */
	private static List<Map<String, Object>> readHooks(Object rawValue) {
		if (!(rawValue instanceof List<?> rawList)) {
			return new ArrayList<>();
		}
		List<Map<String, Object>> hooks = new ArrayList<>(rawList.size());
		for (Object item : rawList) {
			if (!(item instanceof Map<?, ?> rawMap)) {
				continue;
			}
			Map<String, Object> copied = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
				if (entry.getKey() != null) {
					copied.put(String.valueOf(entry.getKey()), entry.getValue());
				}
			}
			hooks.add(copied);
		}
		// Each hook map is a fresh copy, so edits to it reach the profile only when the rebuilt
		// list is put back under "hooks". That rewrite also drops any non-map items from the
		// stored list.
		return hooks;
	}

	/**
	 * Discovers advanced hook candidates from plugin public methods.
	 *
	 * @param pluginClass plugin implementation class
	 * @param maxMethodCandidates max method names per hook
	 * @return discovered hook candidates
	 */
private static List<HookCandidate> discoverHookCandidates(Class<?> pluginClass, int maxMethodCandidates) {
	Map<HookKey, Map<String, Integer>> scores = new LinkedHashMap<>();
	// getMethods returns public methods, inherited ones included. Overloads that share a name keep
	// their highest score through Math::max.
	for (Method method : pluginClass.getMethods()) {
		if (method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
			continue;
		}
		List<AdvancedHookSignature> signatures = recognizedSignatures(method);
		if (signatures.isEmpty()) {
			continue;
		}
		String methodNameLower = method.getName().toLowerCase(Locale.ROOT);
		List<AdvancedHookEvent> events = detectedEvents(methodNameLower);
		if (events.isEmpty()) {
			continue;
		}
		for (AdvancedHookEvent event : events) {
			for (AdvancedHookSignature signature : signatures) {
				HookKey key = new HookKey(event, signature);
				scores.computeIfAbsent(key, ignored -> new LinkedHashMap<>())
						.merge(method.getName(), scoreMethod(event, signature, method), Math::max);
			}
		}
	}
	List<HookCandidate> hooks = new ArrayList<>();
	// Only one hook is produced per event: the first signature in preference order that has any
	// candidate wins, even if another signature scored higher.
	for (AdvancedHookEvent event : AdvancedHookEvent.values()) {
		List<AdvancedHookSignature> preferredSignatures = preferredSignatures(event);
		for (AdvancedHookSignature signature : preferredSignatures) {
			Map<String, Integer> methodScores = scores.get(new HookKey(event, signature));
			if (methodScores == null || methodScores.isEmpty()) {
				continue;
			}
			// Sorted by descending score, with ties broken alphabetically. The limit is at least
			// 1, even when maxMethodCandidates is zero or negative.
			List<String> methodCandidates = methodScores.entrySet().stream()
					.sorted(Comparator
							.comparingInt(Map.Entry<String, Integer>::getValue).reversed()
							.thenComparing(Map.Entry::getKey))
					.map(Map.Entry::getKey)
					.limit(Math.max(1, maxMethodCandidates))
					.toList();
			hooks.add(new HookCandidate(event, signature, methodCandidates));
			break;
		}
	}
	return hooks;
}

	/**
	 * Detects supported hook signatures for one method.
	 *
	 * @param method candidate method
	 * @return compatible signatures in stable order
	 */
	private static List<AdvancedHookSignature> recognizedSignatures(Method method) {
		Class<?>[] parameters = method.getParameterTypes();
		List<AdvancedHookSignature> signatures = new ArrayList<>(3);
		// One method can match several signatures: a single Player parameter yields both PLAYER
		// and AUTO.
		if (parameters.length == 1 && Player.class.isAssignableFrom(parameters[0])) {
			signatures.add(AdvancedHookSignature.PLAYER);
		}
		if (parameters.length == 2
				&& UUID.class.isAssignableFrom(parameters[0])
				&& String.class.equals(parameters[1])) {
			signatures.add(AdvancedHookSignature.UUID_NAME);
		}
		if (parameters.length == 2
				&& Player.class.isAssignableFrom(parameters[0])
				&& String.class.equals(parameters[1])) {
			signatures.add(AdvancedHookSignature.PLAYER_AND_MESSAGE);
		}
		if (parameters.length == 1 && String.class.equals(parameters[0])) {
			signatures.add(AdvancedHookSignature.MESSAGE_ONLY);
		}
		if (parameters.length == 0) {
			signatures.add(AdvancedHookSignature.NONE);
		}
		if (supportsAutoSignature(parameters)) {
			signatures.add(AdvancedHookSignature.AUTO);
		}
		return signatures.stream().distinct().toList();
	}

	/**
	 * Infers event type from method name tokens.
	 *
	 * @param methodNameLower lowercase method name
	 * @return matched event types
	 */
	private static List<AdvancedHookEvent> detectedEvents(String methodNameLower) {
		// Substring matching means one name can yield several events. "connect" inside
		// "disconnect" is not a join token, so "ondisconnect" maps to PLAYER_QUIT alone.
		List<AdvancedHookEvent> events = new ArrayList<>(3);
		if (methodNameLower.contains("join") || methodNameLower.contains("login") || methodNameLower.replace("disconnect", "").contains("connect")) {
			events.add(AdvancedHookEvent.PLAYER_JOIN);
		}
		if (methodNameLower.contains("quit") || methodNameLower.contains("leave") || methodNameLower.contains("disconnect")) {
			events.add(AdvancedHookEvent.PLAYER_QUIT);
		}
		if (methodNameLower.contains("command") || methodNameLower.contains("cmd") || methodNameLower.contains("process")) {
			events.add(AdvancedHookEvent.PLAYER_COMMAND);
		}
		return events;
	}

	/**
	 * Computes heuristic relevance score for method candidate.
	 *
	 * @param event requested hook event
	 * @param signature requested hook signature
	 * @param method candidate method
	 * @return heuristic relevance score
	 */
	private static int scoreMethod(AdvancedHookEvent event, AdvancedHookSignature signature, Method method) {
		// Worked score for a void onPlayerJoin(Player) method under PLAYER_JOIN/PLAYER: 80 + 15 +
		// 10 + 30 = 135. The same method under AUTO scores 80 + 15 + 10 + 6 = 111.
		String methodName = method.getName().toLowerCase(Locale.ROOT);
		int score = 0;
		// The 80-point tokens must match those in detectedEvents, or detected methods would lose
		// the base score.
		score += switch (event) {
			case PLAYER_JOIN -> containsAny(methodName, "join", "login", "connect") ? 80 : 0;
			case PLAYER_QUIT -> containsAny(methodName, "quit", "leave", "disconnect") ? 80 : 0;
			case PLAYER_COMMAND -> containsAny(methodName, "command", "cmd", "process") ? 80 : 0;
		};
		if (methodName.startsWith("on")) {
			score += 15;
		}
		if (void.class.equals(method.getReturnType())) {
			score += 10;
		}
		score += signaturePriority(event, signature);
		return score;
	}

	/**
	 * Returns signature priority bonus for one event type.
	 *
	 * @param event hook event
	 * @param signature hook signature
	 * @return signature priority bonus
	 */
	private static int signaturePriority(AdvancedHookEvent event, AdvancedHookSignature signature) {
		// Both switches are exhaustive over the enums without a default, so adding a constant to
		// either enum requires a case here.
		return switch (event) {
			case PLAYER_JOIN, PLAYER_QUIT -> switch (signature) {
				case PLAYER -> 30;
				case UUID_NAME -> 20;
				case NONE -> 10;
				case AUTO -> 6;
				case PLAYER_AND_MESSAGE, MESSAGE_ONLY -> 0;
			};
			case PLAYER_COMMAND -> switch (signature) {
				case PLAYER_AND_MESSAGE -> 30;
				case MESSAGE_ONLY -> 25;
				case PLAYER -> 20;
				case NONE -> 10;
				case AUTO -> 8;
				case UUID_NAME -> 0;
			};
		};
	}

	/**
	 * Chooses default preferred signatures for one hook event.
	 *
	 * @param event hook event
	 * @return preferred signatures in fallback order
	 */
	private static List<AdvancedHookSignature> preferredSignatures(AdvancedHookEvent event) {
		return switch (event) {
			case PLAYER_JOIN, PLAYER_QUIT -> List.of(
					AdvancedHookSignature.PLAYER,
					AdvancedHookSignature.UUID_NAME,
					AdvancedHookSignature.NONE,
					AdvancedHookSignature.AUTO
			);
			case PLAYER_COMMAND -> List.of(
					AdvancedHookSignature.PLAYER_AND_MESSAGE,
					AdvancedHookSignature.MESSAGE_ONLY,
					AdvancedHookSignature.PLAYER,
					AdvancedHookSignature.NONE,
					AdvancedHookSignature.AUTO
			);
		};
	}

	/**
	 * Checks whether method parameter list can be supported by {@link AdvancedHookSignature#AUTO}.
	 *
	 * @param parameters method parameter types
	 * @return {@code true} when method can be used with {@link AdvancedHookSignature#AUTO}
	 */
	private static boolean supportsAutoSignature(Class<?>[] parameters) {
		// An empty parameter list passes, so a no-argument method is recognized as both NONE and
		// AUTO.
		if (parameters.length > 5) {
			return false;
		}
		for (Class<?> parameter : parameters) {
			if (!Object.class.equals(parameter) && parameter.isAssignableFrom(Player.class)
					|| UUID.class.isAssignableFrom(parameter)
					|| String.class.equals(parameter)
					|| boolean.class.equals(parameter)
					|| Boolean.class.equals(parameter)
					|| int.class.equals(parameter)
					|| Integer.class.equals(parameter)
					|| long.class.equals(parameter)
					|| Long.class.equals(parameter)
					|| parameter.isEnum()) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks whether one string contains any token from the provided list.
	 *
	 * @param value source value
	 * @param tokens lookup tokens
	 * @return {@code true} when at least one token is present
	 */
	private static boolean containsAny(String value, String... tokens) {
		for (String token : tokens) {
			if (value.contains(token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Merges method candidate lists with capped output size.
	 *
	 * @param existing existing configured method candidates
	 * @param discovered discovered method candidates
	 * @param maxMethodCandidates maximum output size
	 * @return merged candidates in stable order
	 */
	private static List<String> mergeMethodCandidates(
			List<String> existing,
			List<String> discovered,
			int maxMethodCandidates
	) {
		LinkedHashSet<String> merged = new LinkedHashSet<>(existing);
		merged.addAll(discovered);
		return merged.stream()
				.limit(Math.max(1, maxMethodCandidates))
				.toList();
	}

	/**
	 * Extracts stable alias list from plugin metadata.
	 *
	 * @param plugin source plugin
	 * @param pluginName source plugin name
	 * @return alias list in stable order
	 */
	private static List<String> extractAliases(Plugin plugin, String pluginName) {
		Set<String> aliases = new LinkedHashSet<>();
		// Entries are trimmed, and blanks or case-insensitive repeats of the plugin name are
		// dropped. Case-different aliases are kept as separate entries.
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
	 * Copies raw YAML profile map into mutable string-key map.
	 *
	 * @param rawProfile raw profile map
	 * @return mutable profile map
	 */
	private static Map<String, Object> copyProfile(Map<?, ?> rawProfile) {
		Map<String, Object> copied = new LinkedHashMap<>();
		if (rawProfile == null || rawProfile.isEmpty()) {
			return copied;
		}
		for (Map.Entry<?, ?> entry : rawProfile.entrySet()) {
			if (entry.getKey() != null) {
				// Keys are stringified and null keys are dropped. Values are shared with the raw
				// map, not copied.
				copied.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		return copied;
	}

	/**
	 * Converts raw value into trimmed string, or an empty string when value is absent.
	 *
	 * @param rawValue raw object value
	 * @return trimmed string, never {@code null}
	 */
	private static String readString(Object rawValue) {
		// Never returns null, so callers can compare and call isBlank without null checks.
		if (rawValue == null) {
			return "";
		}
		return String.valueOf(rawValue).trim();
	}

	/**
	 * Converts raw object list into trimmed, non-empty string list.
	 *
	 * @param rawValue raw object
	 * @return parsed string list
	 */
	private static List<String> readStringList(Object rawValue) {
		// A non-list value yields an empty immutable list, and the parsed result from toList is
		// also immutable.
		if (!(rawValue instanceof List<?> rawList)) {
			return List.of();
		}
		return rawList.stream()
				.filter(Objects::nonNull)
				.map(String::valueOf)
				.map(String::trim)
				.filter(value -> !value.isEmpty())
				.toList();
	}

	/**
	 * Compact hook key used to merge discovered candidates by event and signature.
	 *
	 * @param event hook event
	 * @param signature hook signature
	 */
	private record HookKey(AdvancedHookEvent event, AdvancedHookSignature signature) {

	}

	/**
	 * One discovered hook candidate and ordered method-name candidates.
	 *
	 * @param event hook event
	 * @param signature hook signature
	 * @param methodCandidates candidate method names
	 */
	private record HookCandidate(
			AdvancedHookEvent event,
			AdvancedHookSignature signature,
			List<String> methodCandidates
	) {

	}

	/**
	 * Upsert result for one hook mutation.
	 *
	 * @param changed whether hook collection was changed
	 * @param addedHook whether a new hook row was added
	 */
	private record HookUpsertResult(boolean changed, boolean addedHook) {

	}
}
