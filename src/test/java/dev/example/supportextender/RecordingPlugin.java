/*
 * A target plug-in whose methods differ in name and parameter types, so bridge tests can tell
 * which overload or candidate a bridge chose from the text each call appends to calls, in call
 * order.
 */
package dev.example.supportextender;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A target plug-in whose public methods record each call as "signature player-or-text".
 */
public class RecordingPlugin extends JavaPlugin {
    public final List<String> calls = new ArrayList<>();

    public void onPlayerJoin(UUID uniqueId, String name) {
        calls.add("join(UUID,String) " + name);
    }

    public void onPlayerJoin(Player player) {
        calls.add("join(Player) " + player.getName());
    }

    public void onPlayerQuit(Player player) {
        calls.add("quit(Player) " + player.getName());
    }

    public void onDisconnect(Player player) {
        calls.add("disconnect(Player) " + player.getName());
    }

    public void onPlayerCommand(Player player, String commandLine) {
        calls.add("command(Player,String) " + commandLine);
    }

    public void autoCommand(CommandSender sender, UUID uniqueId, String commandLine, int length) {
        calls.add("auto " + sender.getName() + " " + uniqueId + " " + commandLine + " " + length);
    }

    /**
     * Records before throwing, so a test sees the one attempt and then whether the hook is called
     * again.
     */
    public void broken(Player player) {
        calls.add("broken " + player.getName());
        throw new IllegalStateException("broken hook");
    }
}
