/*
 * Forwards player join, quit and command events to another plugin's methods through method
 * handles, always passing the plugin instance as the receiver. The constructor splits the hooks by
 * event into three fixed lists. Each event method walks its list in order and dispatches on the
 * hook's signature. AUTO hooks get arguments built from their parameter types. A hook that throws
 * goes into a shared disabled set and is skipped from then on, and the bridge reports itself
 * available only while at least one hook is still enabled.
 */
package dev.example.supportextender.integration.advanced;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ReflectiveAdvancedPluginBridge implements AdvancedPluginBridge {
    private final Plugin targetPlugin;
    private final String targetVersion;
    private final Logger logger;
    private final List<ResolvedAdvancedHook> joinHooks;
    private final List<ResolvedAdvancedHook> quitHooks;
    private final List<ResolvedAdvancedHook> commandHooks;
    /**
     * Hooks that threw once; entries are never removed, so a failed hook stays off for the life of
     * this bridge.
     */
    private final Set<ResolvedAdvancedHook> disabledHooks = ConcurrentHashMap.newKeySet();

    public ReflectiveAdvancedPluginBridge(
        Plugin targetPlugin,
        String targetVersion,
        Logger logger,
        List<ResolvedAdvancedHook> hooks
    ) {
        this.targetPlugin = targetPlugin;
        this.targetVersion = targetVersion;
        this.logger = logger;
        // Each hook lands in at most one list by its event; a hook whose event matches none of
        // these three is held by no list.
        this.joinHooks = filter(hooks, AdvancedHookEvent.PLAYER_JOIN);
        this.quitHooks = filter(hooks, AdvancedHookEvent.PLAYER_QUIT);
        this.commandHooks = filter(hooks, AdvancedHookEvent.PLAYER_COMMAND);
    }

    @Override
    public String adapterName() {
        return "advanced-reflective";
    }

    @Override
    public String targetVersion() {
        return targetVersion;
    }

    @Override
    public boolean isAvailable() {
        // Turns false when no hooks were given or once every hook has failed and been disabled.
        return enabledHookCount() > 0;
    }

    @Override
    public void onPlayerJoin(Player player) {
        // Join and quit pass an empty message, so message-taking hooks receive "" for these
        // events.
        invokeHooks(joinHooks, player, "");
    }

    @Override
    public void onPlayerQuit(Player player) {
        invokeHooks(quitHooks, player, "");
    }

    @Override
    public void onPlayerCommand(Player player, String commandLine) {
        // A null command line becomes "", so MESSAGE_ONLY, PLAYER_AND_MESSAGE and the AUTO int
        // mapping never see null.
        invokeHooks(commandHooks, player, commandLine == null ? "" : commandLine);
    }

    private void invokeHooks(List<ResolvedAdvancedHook> hooks, Player player, String message) {
        for (ResolvedAdvancedHook hook : hooks) {
            if (disabledHooks.contains(hook)) {
                continue;
            }

            try {
                invokeHook(hook, player, message);
            } catch (Throwable throwable) {
                disabledHooks.add(hook);
                logger.log(
                    Level.WARNING,
                    "Disabling advanced hook '" + hook.methodName() + "' for plugin " + targetPlugin.getName() + " after invocation failure.",
                    throwable
                );
            }
        }
    }

    private void invokeHook(ResolvedAdvancedHook hook, Player player, String message) throws Throwable {
        // Each case passes targetPlugin first as the receiver, then the arguments its signature
        // names; for example, UUID_NAME calls the handle with (plugin, uuid, name).
        switch (hook.signature()) {
            case AUTO -> invokeAuto(hook, player, message);
            case PLAYER -> hook.methodHandle().invoke(targetPlugin, player);
            case UUID_NAME -> hook.methodHandle().invoke(targetPlugin, player.getUniqueId(), player.getName());
            case PLAYER_AND_MESSAGE -> hook.methodHandle().invoke(targetPlugin, player, message);
            case MESSAGE_ONLY -> hook.methodHandle().invoke(targetPlugin, message);
            case NONE -> hook.methodHandle().invoke(targetPlugin);
        }
    }

    private void invokeAuto(ResolvedAdvancedHook hook, Player player, String message) throws Throwable {
        Object[] args = buildAutoArguments(hook, player, message);
        // Null means some parameter type had no mapping; throwing here lets invokeHooks disable
        // the hook.
        if (args == null) {
            throw new IllegalStateException("Could not adapt AUTO hook parameters for " + hook.methodName());
        }

        List<Object> invokeArgs = new ArrayList<>(args.length + 1);
        invokeArgs.add(targetPlugin);
        invokeArgs.addAll(Arrays.asList(args));
        // invokeWithArguments takes a list because the arity is only known at runtime, from
        // parameterTypes.
        hook.methodHandle().invokeWithArguments(invokeArgs);
    }

    private Object[] buildAutoArguments(ResolvedAdvancedHook hook, Player player, String message) {
        Class<?>[] parameterTypes = hook.parameterTypes();
        Object[] args = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            Object value = mapAutoValue(hook.event(), parameterTypes[i], player, message);
            // One unmappable parameter rejects the whole hook rather than passing a partial
            // argument array.
            if (value == Unmapped.INSTANCE) {
                return null;
            }
            args[i] = value;
        }
        return args;
    }

    /**
     * Fills one parameter from its declared type. Parameters typed Player or one of its
     * supertypes, such as CommandSender or OfflinePlayer, receive the player.
     */
    private Object mapAutoValue(AdvancedHookEvent event, Class<?> type, Player player, String message) {
        // Checked first, so a parameter typed Object also gets the player.
        if (type.isAssignableFrom(Player.class)) {
            return player;
        }
        if (UUID.class.isAssignableFrom(type)) {
            return player.getUniqueId();
        }
        if (String.class.equals(type)) {
            // For commands a String gets the command line; for join and quit it gets the player
            // name instead.
            if (event == AdvancedHookEvent.PLAYER_COMMAND) {
                return message;
            }
            return player.getName();
        }
        if (boolean.class.equals(type) || Boolean.class.equals(type)) {
            return Boolean.TRUE;
        }
        if (int.class.equals(type) || Integer.class.equals(type)) {
            // For the command line "spawn home" this yields 10; join and quit get 0.
            return event == AdvancedHookEvent.PLAYER_COMMAND ? message.length() : 0;
        }
        if (long.class.equals(type) || Long.class.equals(type)) {
            // Long parameters receive the current time in epoch milliseconds.
            return System.currentTimeMillis();
        }
        if (type.isEnum()) {
            Object[] constants = type.getEnumConstants();
            // An enum with no constants falls through to Unmapped.
            if (constants != null && constants.length > 0) {
                return constants[0];
            }
        }
        // A private sentinel, so buildAutoArguments can tell "no mapping" apart from any mapped
        // value.
        return Unmapped.INSTANCE;
    }

    private int enabledHookCount() {
        // Recounted against the disabled set on each call rather than cached, so it reflects a
        // failure as soon as it happens.
        return countEnabled(joinHooks) + countEnabled(quitHooks) + countEnabled(commandHooks);
    }

    private int countEnabled(List<ResolvedAdvancedHook> hooks) {
        int count = 0;
        for (ResolvedAdvancedHook hook : hooks) {
            if (!disabledHooks.contains(hook)) {
                count++;
            }
        }
        return count;
    }

    private static List<ResolvedAdvancedHook> filter(List<ResolvedAdvancedHook> hooks, AdvancedHookEvent event) {
        List<ResolvedAdvancedHook> values = new ArrayList<>();
        for (ResolvedAdvancedHook hook : hooks) {
            if (hook.event() == event) {
                values.add(hook);
            }
        }
        // The immutable copy keeps the caller's order, which is the order the hooks run in.
        return List.copyOf(values);
    }

    // Marker for parameter types that cannot be filled in automatically
    private enum Unmapped {
        INSTANCE
    }
}
