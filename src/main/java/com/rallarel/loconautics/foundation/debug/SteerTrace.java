package com.rallarel.loconautics.foundation.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Per-car diagnostics for a steerer debug run: mode changes and junction picks. Logs only on
 * mode transitions and on every pick, never on a tick cadence.
 *
 * <p>The {@code steer trace} command toggles it.
 */
public final class SteerTrace
{
	/**
	 * LAST_MODE is keyed by car. OWNERS is keyed by the carriage's identity hash, so the map holds
	 * no reference to the carriage itself.
	 */
	private static final Map<UUID, String> LAST_MODE = new HashMap<>();
	private static final Map<Integer, String> OWNERS = new HashMap<>();
	private static boolean enabled;

	private SteerTrace()
	{
	}

	public static boolean enabled()
	{
		return enabled;
	}

	/** A car's mode, logged only when it differs from the last one seen for it. */
	public static void mode(UUID car, String mode)
	{
		if (!enabled)
		{
			return;
		}
		// put returns the previous mode, which is null the first time, so a car's first mode is
		// always logged.
		if (!mode.equals(LAST_MODE.put(car, mode)))
		{
			// Only the first 8 characters of the UUID are logged.
			LoconauticsConstants.LOGGER.info("[steer] car {} mode {}", car.toString().substring(0, 8), mode);
		}
	}

	/** Remembers which car a carriage belongs to, for later pick logs. */
	public static void owner(Object carriage, UUID car)
	{
		if (enabled)
		{
			OWNERS.put(System.identityHashCode(carriage), car.toString().substring(0, 8));
		}
	}

	/** Logs one junction pick. */
	public static void pick(Object carriage, String how, int options, String picked)
	{
		if (enabled)
		{
			int id = System.identityHashCode(carriage);
			LoconauticsConstants.LOGGER.info(
					"[steer] junction {} car {} {} of {} options, {}",
					Integer.toHexString(id),
					OWNERS.getOrDefault(id, "?"),
					how, options, picked
			);
		}
	}

	/** Attaches {@code steer trace} to the given command root. */
	public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root)
	{
		root.then(Commands.literal("steer").then(Commands.literal("trace").executes(ctx ->
		{
			enabled = !enabled;
			// Toggling either way clears both maps, so the next run starts fresh and logs each
			// car's first mode again.
			LAST_MODE.clear();
			OWNERS.clear();
			ctx.getSource().sendSuccess(
					() -> Component.literal("steer trace " + (enabled ? "on" : "off")), false);
			return 1;
		})));
	}
}
