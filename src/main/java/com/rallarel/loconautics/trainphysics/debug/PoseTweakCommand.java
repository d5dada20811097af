/*
 * Adds a "pose" command branch that edits the PoseTweak of the train the player is looking at.
 * Subcommands set roll, pitch or yaw in degrees within ±360, an x/y/z offset within ±32 each, a
 * lerp speed from 0 to 1, or a reset; bare "pose" only shows the current state. Every path goes
 * through edit, which finds the train, applies the change and echoes the resulting state, so all
 * subcommands share the same lookup, failure reply and return codes.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.trainphysics.PoseTweak;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PoseTweakCommand {
    private PoseTweakCommand() {}

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("pose")
                .then(angle("roll", PoseTweak::setRoll))
                .then(angle("pitch", PoseTweak::setPitch))
                .then(angle("yaw", PoseTweak::setYaw))
                .then(Commands.literal("offset")
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg(-32, 32))
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg(-32, 32))
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg(-32, 32))
                                                .executes(PoseTweakCommand::offset)))))
                .then(Commands.literal("lerp")
                        .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0, 1))
                                .executes(ctx -> edit(ctx, tweak ->
                                        tweak.setLerpSpeed(DoubleArgumentType.getDouble(ctx, "speed"))))))
                .then(Commands.literal("reset").executes(ctx -> edit(ctx, PoseTweak::reset)))
                .executes(PoseTweakCommand::show));
    }

    /**
     * One literal with a "degrees" argument, shared by the three axes; the setter receives the
     * parsed double.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> angle(String name, BiConsumer<PoseTweak, Double> setter) {
        return Commands.literal(name)
                .then(Commands.argument("degrees", DoubleArgumentType.doubleArg(-360, 360))
                        .executes(ctx -> edit(ctx, tweak ->
                                setter.accept(tweak, DoubleArgumentType.getDouble(ctx, "degrees")))));
    }

    private static int offset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return edit(ctx, tweak -> tweak.setOffset(
                DoubleArgumentType.getDouble(ctx, "x"),
                DoubleArgumentType.getDouble(ctx, "y"),
                DoubleArgumentType.getDouble(ctx, "z")));
    }

    /**
     * An empty change, so edit just reports the current state.
     */
    private static int show(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return edit(ctx, tweak -> { });
    }

    /**
     * Returns 0 with a failure message when no train is under the crosshair, otherwise 1.
     * getPlayerOrException throws CommandSyntaxException when the source is not a player.
     */
    private static int edit(CommandContext<CommandSourceStack> ctx, Consumer<PoseTweak> change)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        SableTrain train = SableTrainSpawner.pickLookedAtTrain(player);
        if (train == null) {
            ctx.getSource().sendFailure(Component.literal("no train under the crosshair"));
            return 0;
        }
        change.accept(train.poseTweak());
        // Read after the change, so the reply shows the new values.
        String state = train.poseTweak().toString();
        // A derailed train still takes the change, and the reply tells the player it applies at
        // the next rerail.
        String note = train.isDerailed() ? ", derailed so it applies on the next rerail" : "";
        ctx.getSource().sendSuccess(() -> Component.literal("sub level pose: " + state + note), false);
        return 1;
    }
}
