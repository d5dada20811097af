/*
 * Deletes a train chosen by name or id and records the deletion in the history. After the same
 * resolve and registry lookup that find uses, it takes one of two paths. When no live SableTrain
 * exists, it drops the persisted record through SableTrainPersistence. Otherwise it removes the
 * live train plus every registered train whose car is on a sub-level connected to the live car's
 * sub-level. The driver position is read before anything is removed, so the history entry still
 * gets a location.
 */
package com.rallarel.loconautics.content.trainlookup.commands;

import com.rallarel.loconautics.content.trainlookup.TrainLookup;
import com.rallarel.loconautics.content.trainlookup.history.HistoryEntry;
import com.rallarel.loconautics.content.trainlookup.history.HistoryEvent;
import com.rallarel.loconautics.content.trainlookup.history.TrainHistory;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /loconautics remove <train>}. A loaded train is removed together with every
 * carriage connected to it; a train that is not loaded only has its saved record dropped.
 * Either way the removal is written to the train history.
 */
public final class RemoveCommand {

    private RemoveCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("remove")
                .then(Commands.argument("train", StringArgumentType.greedyString())
                        .suggests(TrainArguments::suggestTrain)
                        .executes(RemoveCommand::run));
    }

    private static int run(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        String needle = StringArgumentType.getString(context, "train");

        UUID uuid = TrainArguments.parseTrain(source, needle);
        if (uuid == null) {
            source.sendFailure(Component.literal("no train matches " + needle));
            return 0;
        }
        TrainLookup.TrainInfo info = TrainLookup.getTrain(level, uuid);
        if (info == null) {
            source.sendFailure(Component.literal("that train is not in the registry"));
            return 0;
        }
        Vec3 position = TrainLookup.getDriverPosition(level, uuid);

        // A live train removes every carriage whose sub-level is connected to it;
        // otherwise only the saved record is dropped.
        SableTrain live = SableTrainRegistry.get(uuid);
        // Counts the live train itself together with every connected train removed alongside it.
        int removed = 0;
        if (live == null) {
            SableTrainPersistence.unpersist(source.getServer(), uuid);
        } else {
            // When the live train has no car, the set is empty and only the live train itself is
            // removed.
            Set<UUID> owned = live.car() == null
                    ? Set.of()
                    : TrainConsist.connectedSubLevels(live.level(), live.car().subLevelId());
            // Iterating over a snapshot fixes the set of trains visited before any removal begins.
            for (SableTrain rider : new ArrayList<>(SableTrainRegistry.all())) {
                // The live train is always removed; any other train is removed only if its car's
                // sub-level is in the connected set. For example, with the live car on A and A
                // connected to B, a train on B is removed and one on C is kept.
                if (rider != live && (rider.car() == null || rider.car().subLevelId() == null
                        || !owned.contains(rider.car().subLevelId()))) continue;
                SableTrainSpawner.remove(rider);
                removed++;
            }
        }

        Entity actor = source.getEntity();
        // A source with no entity is recorded under the UUID built from two zero longs, with the
        // source's text name as the actor.
        UUID actorId = actor == null ? new UUID(0L, 0L) : actor.getUUID();
        TrainHistory.get(source.getServer()).record(new HistoryEntry(
                System.currentTimeMillis(), HistoryEvent.REMOVE, uuid, info.name(),
                actorId, source.getTextName(), info.dimension(), position, -1, null,
                live == null ? "saved record only" : removed + " carriage(s) removed"));

        // Copies the count into a final local so the message lambda can capture it.
        int count = removed;
        source.sendSuccess(() -> Component.literal(
                live == null
                        ? "dropped the saved record of " + info.displayName()
                        : "removed " + info.displayName() + " (" + count + " carriage(s))"), true);
        return 1;
    }
}
