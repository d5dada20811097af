/*
 * Wires a Brigadier "force" subtree whose handlers flip or adjust ForceTrace's static settings,
 * toggle the FORCE_LINES diagnostics channel, or print ForceTrace's per-train report lines to the
 * invoking player. Each handler resolves the player with getPlayerOrException, so non-player
 * sources fail before any handler runs. Handlers reply through ok or fail, and the 1 or 0 they
 * return becomes the command result. The why, top and calibrate handlers first need
 * SableTrainSpawner.pickLookedAtTrain to find a train the player is looking at.
 */
package com.rallarel.loconautics.trainphysics.debug.force;

import com.rallarel.loconautics.config.DiagnosticsConfig;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code force} debug subcommands: toggling the force chat and arrows, dumping
 * the booked pushes of the looked-at train, the calibration table and the
 * thresholds.
 */
public final class ForceDebugCommand {

    private ForceDebugCommand() {
    }

    /**
     * Adds the {@code force} subtree to the given root.
     */
    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Bare "threshold" only shows the values, while "threshold <value>" sets the chat
        // threshold. "anomaly" has no bare form, and no subcommand sets the spin threshold.
        // Brigadier rejects arguments outside 0 to 100 before a handler runs.
        root
                .then(Commands.literal("force")
                        .executes(ctx -> toggle(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("lines")
                                .executes(ctx -> toggleLines(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("why")
                                .executes(ctx -> dump(ctx.getSource().getPlayerOrException(), false)))
                        .then(Commands.literal("top")
                                .executes(ctx -> dump(ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("calibrate")
                                .executes(ctx -> calibrate(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("threshold")
                                .executes(ctx -> showThresholds(ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("blocksPerSecond", DoubleArgumentType.doubleArg(0.0, 100.0))
                                        .executes(ctx -> setChat(ctx.getSource().getPlayerOrException(),
                                                DoubleArgumentType.getDouble(ctx, "blocksPerSecond")))))
                        .then(Commands.literal("anomaly")
                                .then(Commands.argument("blocksPerSecond", DoubleArgumentType.doubleArg(0.0, 100.0))
                                        .executes(ctx -> setAnomaly(ctx.getSource().getPlayerOrException(),
                                                DoubleArgumentType.getDouble(ctx, "blocksPerSecond")))))
                        .then(Commands.literal("reset")
                                .executes(ctx -> reset(ctx.getSource().getPlayerOrException()))));
    }

    /**
     * The flag only gates ForceTrace.say, while the anomaly warnings are still written to the log.
     * The reply reads the thresholds after the flip.
     */
    private static int toggle(ServerPlayer player) {
        ForceTrace.chat = !ForceTrace.chat;
        if (!ForceTrace.chat) {
            return ok(player, "force chat off, the log still dumps every anomaly");
        }
        return ok(player, "force chat on, every push over " + ForceTrace.chatDeltaV + " b/s is announced"
                + " and a tick over " + ForceTrace.anomalyDeltaV + " b/s dumps its whole ledger");
    }

    /**
     * The reply reads the channel state after the toggle, so it reports the new state.
     */
    private static int toggleLines(ServerPlayer player) {
        DiagnosticsConfig.Channel.FORCE_LINES.toggle();
        return ok(player, "force arrows " + (ForceTrace.lines()
                ? "on, each push draws an arrow at where it was applied, colored by source" : "off"));
    }

    /**
     * When worst is true, this prints up to 12 of the largest pushes across the kept history and
     * the current tick. Otherwise it prints every push of the last completed tick. A missing
     * ledger still succeeds, because ForceTrace returns a hint line instead.
     */
    private static int dump(ServerPlayer player, boolean worst) {
        SableTrain train = SableTrainSpawner.pickLookedAtTrain(player);
        if (train == null) {
            return fail(player, "look at a train first");
        }
        for (String line : worst ? ForceTrace.top(train) : ForceTrace.why(train)) {
            ok(player, line);
        }
        return 1;
    }

    /**
     * Each table line compares summed measured dv with summed commanded dv from substeps where a
     * single source fired. For example, commanded 2.0 and measured 1.0 gives a ratio of 0.500.
     */
    private static int calibrate(ServerPlayer player) {
        SableTrain train = SableTrainSpawner.pickLookedAtTrain(player);
        if (train == null) {
            return fail(player, "look at a train first");
        }
        ok(player, "commanded against delivered, a ratio far off 1 means the impulse unit is wrong");
        for (String line : ForceTrace.calibration(train)) {
            ok(player, line);
        }
        return 1;
    }

    private static int showThresholds(ServerPlayer player) {
        return ok(player, "chat at " + ForceTrace.chatDeltaV + " b/s per source, anomaly dump at "
                + ForceTrace.anomalyDeltaV + " b/s a tick or " + ForceTrace.anomalySpin + " rad/s of spin");
    }

    /**
     * At 0, a calm tick announces every source that has any booked dv, because only lengths below
     * the threshold are skipped.
     */
    private static int setChat(ServerPlayer player, double value) {
        ForceTrace.chatDeltaV = value;
        return ok(player, "force chat threshold set to " + value + " b/s per source per tick");
    }

    /**
     * At 0, every tick with entries counts as an anomaly, because the total length is always at
     * least 0.
     */
    private static int setAnomaly(ServerPlayer player, double value) {
        ForceTrace.anomalyDeltaV = value;
        return ok(player, "force anomaly threshold set to " + value + " b/s in one tick");
    }

    /**
     * This also drops every ledger, so the queries find nothing until the next physics substep
     * recreates one.
     */
    private static int reset(ServerPlayer player) {
        ForceTrace.reset();
        return ok(player, "force ledgers cleared and every threshold back to its baked value");
    }

    private static int ok(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal("[loco] " + message));
        return 1;
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal("[loco] " + message));
        return 0;
    }
}
