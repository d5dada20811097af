/*
 * Adds the cartstate debug branch. Plain cartstate picks a train the way
 * SableTrainSpawner.pickCommandTrain does, then sends one header line plus one indented line for
 * each store that CartLifecycle.describe reports for that train. The watch literal flips the
 * CartLifecycle watcher, and watch with a boolean sets it to that value.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Shows what every per-cart store holds for a train ({@code cartstate}): the looked-at train, or
 * from the console the train built last. {@code cartstate watch <on>} switches the stale-state
 * watcher that logs the holders on each lifecycle event.
 */
public final class CartStateCommand {
    private CartStateCommand() {}

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // With no argument, watch passes the opposite of the current watching flag, so repeated
        // calls toggle it.
        root.then(Commands.literal("cartstate")
                .executes(CartStateCommand::show)
                .then(Commands.literal("watch")
                        .executes(ctx -> watch(ctx.getSource(), !CartLifecycle.watching()))
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> watch(ctx.getSource(), BoolArgumentType.getBool(ctx, "on"))))));
    }

    private static int show(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        SableTrain train = SableTrainSpawner.pickCommandTrain(source);
        if (train == null) {
            source.sendFailure(Component.literal("no Sable train in sight (or built yet, from the console)"));
            return 0;
        }
        // describe yields one line per store holding state for this train; an empty list gives the
        // header saying that no store holds state for it.
        List<String> lines = CartLifecycle.describe(train);
        source.sendSuccess(() -> Component.literal("cart " + LogFormat.shortId(train.id()) + " '" + train.name()
                + "': " + (lines.isEmpty() ? "no store holds state for it" : lines.size() + " store(s)")), false);
        for (String line : lines) source.sendSuccess(() -> Component.literal("  " + line), false);
        // The command result is the store count, so a train with no stored state returns 0 even
        // though its reply was sent as a success.
        return lines.size();
    }

    private static int watch(CommandSourceStack source, boolean on) {
        CartLifecycle.setWatching(on);
        source.sendSuccess(() -> Component.literal("cart state watch " + (on ? "on" : "off")), false);
        // Always returns 1, whether the watcher was switched on or off and whether or not it was
        // already in that state.
        return 1;
    }
}
