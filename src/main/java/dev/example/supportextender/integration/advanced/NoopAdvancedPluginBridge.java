package dev.example.supportextender.integration.advanced;

import org.bukkit.entity.Player;

/**
 * Placeholder bridge that reports itself unavailable and ignores all player events.
 */
public final class NoopAdvancedPluginBridge implements AdvancedPluginBridge {
	/** Human-readable bridge activation reason shown in adapter diagnostics. */
private final String reason;
	/** Plugin-specific target version shown in adapter diagnostics. */
	private final String targetVersion;

	/**
	 * Creates noop advanced plugin bridge with provided reason and target metadata.
	 *
	 * @param reason activation reason for diagnostics
	 * @param targetVersion plugin-specific target version identifier
	 */
	public NoopAdvancedPluginBridge(String reason, String targetVersion) {
		this.reason = reason;
		this.targetVersion = targetVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String adapterName() {
		return "advanced-none";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String targetVersion() {
		// Combines both diagnostic values, for example "1.0" and "missing" give "1.0 (missing)".
		return this.targetVersion + " (" + this.reason + ")";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAvailable() {
		// Always false, so callers can tell this bridge does nothing.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPlayerJoin(Player player) {
		// Intentionally no-op.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPlayerQuit(Player player) {
		// Intentionally no-op.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPlayerCommand(Player player, String commandLine) {
		// Intentionally no-op.
	}
}
