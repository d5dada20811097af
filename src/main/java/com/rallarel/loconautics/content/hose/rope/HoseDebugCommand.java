/*
 * Adds a "hose" command branch where the bare literal and four child literals each resolve the
 * calling player, flip or read a static switch in HoseRopeTrace, and report the new state to that
 * player. A source that is not a player fails at getPlayerOrException before any switch changes.
 * Each handler returns say's 1, so every run that gets past that point counts as one success.
 */
package com.rallarel.loconautics.content.hose.rope;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Debug subcommands for the hose rope trace. Each subcommand toggles one aspect: the trace,
 * the debug arrows, or the damping joint. While the trace is on, one line per rope per tick
 * goes to latest.log tagged [hosetrace].
 */
public final class HoseDebugCommand {

    private HoseDebugCommand() {
    }

    /** Hangs the whole hose branch off the caller's root. */
    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The bare "hose" literal toggles the trace itself; "status" only reads the switches and
        // changes nothing.
        root.then(Commands.literal("hose")
                .executes(ctx -> toggle(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("lines").executes(ctx -> toggleLines(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("joint").executes(ctx -> toggleJoint(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("status").executes(ctx -> say(ctx.getSource().getPlayerOrException(),
                        HoseRopeTrace.status())))
                .then(Commands.literal("reset").executes(ctx -> reset(ctx.getSource().getPlayerOrException()))));
    }

    private static int toggle(ServerPlayer player) {
        // Toggling also clears the stored per-rope samples, so the first sample after switching on
        // reports a zero velocity change.
        boolean on = HoseRopeTrace.toggleEnabled();
        return say(player, on ? "hose trace on, one [hosetrace] line per rope per tick in latest.log"
                : "hose trace off");
    }

    private static int toggleLines(ServerPlayer player) {
        boolean on = HoseRopeTrace.toggleLines();
        return say(player, on
                ? "hose arrows on, red pulls a body, gray goes to the world, cyan is the body's velocity "
                + "change, magenta is the damping joint"
                : "hose arrows off");
    }

    private static int toggleJoint(ServerPlayer player) {
        // The returned flag is true when the joint is switched off, so the message order is the
        // reverse of the other toggles.
        boolean off = HoseRopeTrace.toggleJoint();
        return say(player, off ? "hose damping joint DISABLED, ropes lose the joint between their two bodies"
                : "hose damping joint active");
    }

    private static int reset(ServerPlayer player) {
        // Reset also clears the stored samples.
        HoseRopeTrace.reset();
        return say(player, "hose trace, arrows and the joint switch back to their defaults");
    }

    private static int say(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal("[loco] " + message));
        return 1;
    }
}
