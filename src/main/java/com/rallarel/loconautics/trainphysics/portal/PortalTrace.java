package com.rallarel.loconautics.trainphysics.portal;

import com.rallarel.loconautics.LoconauticsConstants;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Debug-only portal trace logging. Off by default; toggled by the {@code portal trace}
 * debug command branch, and writes to the server log.
 */
public final class PortalTrace {
    /**
     * Volatile so a toggle from the command handler is seen by every thread that calls on() or
     * log.
     */
    private static volatile boolean on = false;
    /**
     * Stamps shared by due and dueAlways, keyed by equals/hashCode. They are only dropped by
     * clearAll or by toggling the trace.
     */
    private static final Map<Object, Long> LAST = new HashMap<>();

    private PortalTrace() {}

    public static boolean on() { return on; }

    public static void log(String format, Object... args) {
        if (!on) return;
        LoconauticsConstants.LOGGER.info("[portal/trace] " + format, args);
    }

    /** First 8 chars of a UUID for compact log lines. */
    public static String id(UUID uuid) {
        // The first 8 characters of a UUID string are the hex block before the first dash.
        return uuid == null ? "none" : uuid.toString().substring(0, 8);
    }

    /** Compact float for log lines. */
    public static String f(double v) { return String.format("%.3f", v); }

    /**
     * Rate-limit per key: returns true when {@code now} is at least {@code interval} past
     * the last emission for {@code key}, and stamps it. False while tracing is off.
     */
    public static boolean due(Object key, long now, long interval) {
        if (!on) return false;
        Long last = LAST.get(key);
        // Only an emission moves the stamp. With interval 20 and last 100, now 115 is refused and
        // now 120 passes and stamps 120.
        if (last != null && now - last < interval) return false;
        LAST.put(key, now);
        return true;
    }

    /** Like {@link #due} but ignores the trace toggle. */
    public static boolean dueAlways(Object key, long now, long interval) {
        // This shares LAST with due, so a key used through both methods shares one window.
        Long last = LAST.get(key);
        if (last != null && now - last < interval) return false;
        LAST.put(key, now);
        return true;
    }

    /** Drop all per-key rate-limit stamps. */
    public static void clearAll() {
        LAST.clear();
    }

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // A bare "portal trace" flips the current state. "portal trace <enabled>" sets it
        // explicitly.
        debug.then(Commands.literal("portal")
                .then(Commands.literal("trace")
                        .executes(ctx -> set(ctx.getSource(), !on))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> set(ctx.getSource(), BoolArgumentType.getBool(ctx, "enabled"))))));
    }

    private static int set(CommandSourceStack source, boolean enable) {
        on = enable;
        // Clearing the stamps means the first messages after a toggle are not held back by old
        // windows.
        LAST.clear();
        source.sendSuccess(() -> Component.literal("portal trace " + (on ? "on" : "off")), false);
        return 1;
    }
}
