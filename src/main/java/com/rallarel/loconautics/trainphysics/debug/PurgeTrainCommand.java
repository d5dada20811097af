/*
 * Adds "purgetrain <id>", which removes a train by UUID. If the registry holds a live train with
 * that id, it is removed through SableTrainSpawner; otherwise the saved record for the id is
 * dropped through SableTrainPersistence.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class PurgeTrainCommand {
    private PurgeTrainCommand() {}

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("purgetrain")
                .then(Commands.argument("id", StringArgumentType.string())
                        .executes(PurgeTrainCommand::purge)));
    }

    private static int purge(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        UUID id;
        try {
            // A string that is not a UUID raises IllegalArgumentException and gives a failure
            // reply with result 0.
            id = UUID.fromString(StringArgumentType.getString(ctx, "id"));
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("not a train uuid"));
            return 0;
        }
        SableTrain train = SableTrainRegistry.get(id);
        if (train != null) {
            SableTrainSpawner.remove(train);
            // Passing true also broadcasts the message to other operators.
            source.sendSuccess(() -> Component.literal("purged live train " + id), true);
            return 1;
        }
        // Reached whenever the registry has no live train with this id.
        SableTrainPersistence.unpersist(source.getServer(), id);
        source.sendSuccess(() -> Component.literal("dropped saved record " + id + ", no live train held it"), true);
        return 1;
    }
}
