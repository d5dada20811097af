/*
 * Registers an "axle" command branch whose handlers each pick the train under the player's
 * crosshair and then report or change bogey and axle data in chat. info lists each axle of
 * ConsistPower's result, and consist prints the summed totals. bogeys reads each bogey's block
 * state inside the car's sub-level plot and reports its axis and front. front sets or clears the
 * front override on the bogey nearest the player's eyes. Each handler returns 1 on success, or 0
 * after fail has sent the reason, and every message carries the "[axle]" prefix.
 */
package com.rallarel.loconautics.content.bearingaxle;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.ConsistPower;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** {@code axle ...} subcommands: inspect Bearing Axles: the power solver's per-axle verdict and bogey facing. */
public final class AxleDebugCommand {

    private AxleDebugCommand() {}

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The bare "axle" literal runs the same handler as "axle info".
        LiteralArgumentBuilder<CommandSourceStack> axle = Commands
                .literal("axle")
                .executes(ctx -> info(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("info").executes(ctx -> info(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("consist")
                        .executes(ctx -> consist(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("bogeys")
                        .executes(ctx -> bogeys(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("front").then(Commands.literal("clear")
                        .executes(ctx -> setFront(ctx.getSource().getPlayerOrException(), null))));
        // Adds one "front <name>" literal for each of the four horizontal directions; Brigadier
        // merges these with the "front clear" node under the same "front" literal.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            axle.then(Commands.literal("front").then(Commands.literal(dir.getSerializedName())
                    .executes(ctx -> setFront(ctx.getSource().getPlayerOrException(), dir))));
        }
        root.then(axle);
    }

    private static int info(ServerPlayer player) {
        SableTrain train = SableTrainSpawner.pickLookedAtTrain(player);
        if (train == null) {
            return fail(player, "no train under the crosshair");
        }
        ConsistPower.Result result = ConsistPower.resultFor(train);
        // A missing result and a result with no axles both count as failure here.
        if (result == null || result.axles().isEmpty()) {
            return fail(player, "no valid Bearing Axle in this consist");
        }
        for (ConsistPower.Axle a : result.axles()) {
            // The group's sign picks the direction: a negative group prints reverse, and zero or
            // above prints forward; the same group selects the share and the opposed flag.
            int group = a.group();
            send(player, String.format("%s axle %s bogey %s strength %.1f%s share %.0f%s%s",
                    shortId(a.subLevelId()), pos(a.axleLocalPos()), pos(a.bogeyLocalPos()),
                    a.signedStrength(),
                    group < 0 ? " reverse" : " forward",
                    result.share(group),
                    result.isMinority(group) ? " opposed" : "",
                    a.powered() ? "" : " no kinetic network"));
        }
        return 1;
    }

    private static int consist(ServerPlayer player) {
        SableTrain train = SableTrainSpawner.pickLookedAtTrain(player);
        if (train == null) {
            return fail(player, "no train under the crosshair");
        }
        ConsistPower.Result r = ConsistPower.resultFor(train);
        // Unlike info, a solved result with zero axles still prints its totals.
        if (r == null) {
            return fail(player, "this train has not been solved yet");
        }
        // Slip is shown as (1 - slipFactor) * 100, so a slipFactor of 0.75 prints "slip 25%"; %%
        // is a literal percent sign.
        send(player, String.format(
                "cars %d, axles %d fwd / %d rev, strength %.1f fwd / %.1f rev, net %.1f, slip %.0f%%, "
                        + "target %.4f b/t, mass %.0f",
                r.memberCount(), r.forwardCount(), r.reverseCount(), r.forwardStrength(),
                r.reverseStrength(), r.netStrength(), (1.0 - r.slipFactor()) * 100.0, r.targetSpeedBpt(),
                r.totalMass()));
        return 1;
    }

    private static int bogeys(ServerPlayer player) {
        SableTrain train = SableTrainSpawner.pickLookedAtTrain(player);
        if (train == null) {
            return fail(player, "no train under the crosshair");
        }
        // Resolves the car's sub-level by id; a null result means its body is not loaded.
        var sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null) {
            return fail(player, "this car's body is not loaded");
        }
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            // A bogey's local position is an offset from the plot's center block in the
            // sub-level's own level.
            BlockState state = sub.getLevel().getBlockState(
                    sub.getPlot().getCenterBlock().offset(bogey.localPos()));
            Direction override = train.bogeyFrontOverride(bogey.localPos());
            // With no override, BogeyFacing.front works out the default front from the block state
            // alone.
            Direction front = BogeyFacing.front(state, override);
            send(player, String.format("bogey %s axis %s front %s%s", pos(bogey.localPos()),
                    BogeyFacing.axisOf(state) == null ? "none" : BogeyFacing.axisOf(state).getName(),
                    front == null ? "none" : front.getSerializedName(),
                    override == null ? " (default)" : " (set)"));
        }
        return 1;
    }

    /** Sets the nearest bogey's front override; it must lie along the bogey's axis, and null clears it. */
    private static int setFront(ServerPlayer player, Direction front) {
        SableTrain train = SableTrainSpawner.pickLookedAtTrain(player);
        if (train == null) {
            return fail(player, "no train under the crosshair");
        }
        var sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null) {
            return fail(player, "this car's body is not loaded");
        }
        // Only bogeys with a rail center are candidates, so a car whose bogeys all lack one also
        // fails with this message.
        SableTrain.Bogey bogey = nearestBogey(train, player);
        if (bogey == null) {
            return fail(player, "this car has no bogey to set");
        }
        BlockState state = sub.getLevel().getBlockState(
                sub.getPlot().getCenterBlock().offset(bogey.localPos()));
        // Clearing (front == null) skips the axis check, so it works on any bogey.
        if (front != null && !BogeyFacing.onAxis(state, front)) {
            return fail(player, "that bogey runs along "
                    + BogeyFacing.axisOf(state) + ", " + front.getSerializedName()
                    + " is off its axis");
        }
        train.setBogeyFrontOverride(bogey.localPos(), front);
        send(player, "bogey " + pos(bogey.localPos()) + " front "
                + (front == null ? "back to the axis default" : front.getSerializedName()));
        return 1;
    }

    /**
     * Compares squared distances from each rail center to the player's eye position. The strict
     * comparison keeps the first bogey on ties, and the result is null when no bogey has a rail
     * center.
     */
    private static SableTrain.Bogey nearestBogey(SableTrain train, ServerPlayer player) {
        SableTrain.Bogey best = null;
        double bestDistance = Double.MAX_VALUE;
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            var center = bogey.rail() == null ? null : bogey.rail().center();
            if (center == null) continue;
            double distance = center.distanceSquared(player.getX(), player.getEyeY(), player.getZ());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = bogey;
            }
        }
        return best;
    }

    private static String pos(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private static String shortId(UUID id) {
        // Keeps the first 8 characters of the canonical UUID string, which is its first hex group.
        return id.toString().substring(0, 8);
    }

    private static void send(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal("[axle] " + text));
    }

    /**
     * Returns 0 as the command result so that callers treat it as a failure.
     */
    private static int fail(ServerPlayer player, String text) {
        send(player, text);
        return 0;
    }
}
