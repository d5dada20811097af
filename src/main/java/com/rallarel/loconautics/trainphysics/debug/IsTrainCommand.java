/*
 * Adds the istrain debug branch. Without an argument, a player gets a one-line description of the
 * train they look at, picked by SableTrainSpawner.pickLookedAtTrain, and any other source gets the
 * number of registered trains. With an argument, the text is parsed as a UUID and looked up first
 * as a car sub-level id, then as a train id. describe packs the car's sub-level id, the name, the
 * train id, the bogey count, the ghost or embodied state, the rail state, any off-track bogeys and
 * the speed into one line.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Says whether a body is a Sable train car: the one the player looks at, or a sub-level given by
 * id. Without either it counts the registered trains.
 */
public final class IsTrainCommand {
    private IsTrainCommand() {}

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The string argument reads a quoted string or a single word; UUID text with hyphens fits
        // in one unquoted word.
        root.then(Commands.literal("istrain")
                .executes(IsTrainCommand::looked)
                .then(Commands.argument("sublevel", StringArgumentType.string())
                        .executes(IsTrainCommand::byId)));
    }

    private static int looked(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // The console has no look; it gets the count instead.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            // The count is both the message and the command result.
            int count = SableTrainRegistry.all().size();
            source.sendSuccess(() -> Component.literal(count + " Sable train car(s) registered"), false);
            return count;
        }
        SableTrain train = SableTrainSpawner.pickLookedAtTrain(player);
        if (train == null) {
            source.sendFailure(Component.literal("no Sable train in sight"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(describe(train)), false);
        return 1;
    }

    private static int byId(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        UUID id;
        try {
            // Malformed text fails the command with result 0 instead of throwing.
            id = UUID.fromString(StringArgumentType.getString(ctx, "sublevel"));
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("not a sub-level uuid"));
            return 0;
        }
        // A train id is accepted as well as a car's sub-level id.
        SableTrain train = SableTrainRegistry.bySubLevel(id);
        if (train == null) train = SableTrainRegistry.get(id);
        if (train == null) {
            // An unknown id is sent as an ordinary message, not a failure, but the command still
            // returns 0.
            source.sendSuccess(() -> Component.literal(LogFormat.shortId(id) + " is not a Sable train"), false);
            return 0;
        }
        // train was reassigned above, so it is copied into a final local for the lambda.
        SableTrain found = train;
        source.sendSuccess(() -> Component.literal(describe(found)), false);
        return 1;
    }

    private static String describe(SableTrain train) {
        SableTrain.Car car = train.car();
        // A missing car shows ? as its id and 0 bogeys. Derailed takes precedence over trackless,
        // and otherwise the train is on rail; the off-bogey count appears only when a bogey is off
        // track.
        return String.format("%s is Sable train '%s' (train %s), %d bogey(s), %s%s%s, speed %s",
                car == null ? "?" : LogFormat.shortId(car.subLevelId()), train.name(), LogFormat.shortId(train.id()),
                car == null ? 0 : car.bogeys().size(),
                train.isGhost() ? "ghost" : "embodied",
                train.isDerailed() ? ", derailed" : train.isTrackless() ? ", trackless" : ", on rail",
                train.hasOffTrackBogey() ? " (" + train.offTrackBogeyCount() + " bogey(s) off)" : "",
                LogFormat.f(train.speed()));
    }
}
