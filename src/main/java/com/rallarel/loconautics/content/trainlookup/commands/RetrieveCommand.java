/*
 * Registers a "retrieve" subcommand that takes a train argument and an optional carriage argument,
 * and gives the calling player a relocator item holding what was retrieved. Both command forms
 * call run, which resolves the train through TrainArguments and, if given, one carriage by label
 * or index. It then reads the driver position and calls TrainRetrieval.validateAndRetrieve. On
 * success the retrieved structures and their consist length go into the relocator, the event is
 * recorded in TrainHistory, and the player is sent a summary. Failures before retrieval send a
 * message and return 0.
 */
package com.rallarel.loconautics.content.trainlookup.commands;

import com.rallarel.loconautics.content.relocator.RelocatorItemData;
import com.rallarel.loconautics.content.trainlookup.TrainLookup;
import com.rallarel.loconautics.content.trainlookup.TrainRetrieval;
import com.rallarel.loconautics.content.trainlookup.history.HistoryEntry;
import com.rallarel.loconautics.content.trainlookup.history.HistoryEvent;
import com.rallarel.loconautics.content.trainlookup.history.TrainHistory;
import com.rallarel.loconautics.trainphysics.spawn.TrainStructures;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Retrieve a train, or a single carriage of one. */
public final class RetrieveCommand {

    private RetrieveCommand() {}

    /**
     * Carriage suggestions read the already-typed train argument, so they follow whichever train
     * is named. Train suggestions are quoted so that names with spaces still parse as one string
     * argument.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("retrieve")
                .then(Commands.argument("train", StringArgumentType.string())
                        .suggests(TrainArguments::suggestQuotedTrain)
                        .executes(context -> run(context, null))
                        .then(Commands.argument("carriage", StringArgumentType.string())
                                .suggests((c, b) -> TrainArguments.suggestCarriage(
                                        c, b, StringArgumentType.getString(c, "train")))
                                .executes(context -> run(context,
                                        StringArgumentType.getString(context, "carriage")))));
    }

    /**
     * A null carriageArg means the whole train. Returns 1 on success and 0 on any failure.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, @Nullable String carriageArg) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();

        // A non-player source has no inventory to receive the relocator, so it is refused before
        // any lookup.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("only a player can be handed a relocator"));
            return 0;
        }

        String trainArg = StringArgumentType.getString(ctx, "train");
        // The source-aware overload also resolves player and sub-level selectors. The
        // carriage-equals-train check below uses the level-only overload, which matches only names
        // and UUIDs.
        UUID trainId = TrainArguments.parseTrain(source, trainArg);
        if (trainId == null) {
            source.sendFailure(Component.literal("no train matches " + trainArg));
            return 0;
        }
        TrainLookup.TrainInfo info = TrainLookup.getTrain(level, trainId);
        if (info == null) {
            source.sendFailure(Component.literal("that train is not in the registry"));
            return 0;
        }

        // naming the train itself as the carriage retrieves the whole train
        if (carriageArg != null && trainId.equals(TrainArguments.parseTrain(level, carriageArg))) carriageArg = null;

        // carriageByLabel tries a case-insensitive label first and only then an integer index, so
        // "2" matches a carriage labelled "2" before the carriage at index 2.
        TrainLookup.CarriageInfo carriage = carriageArg == null
                ? null : TrainArguments.carriageByLabel(level, trainId, carriageArg);
        if (carriageArg != null && carriage == null) {
            source.sendFailure(Component.literal("that train has no carriage called " + carriageArg));
            return 0;
        }

        if (carriage != null) {
            source.sendSuccess(() -> Component.literal(
                    "Retrieving carriage " + carriage.label() + " will split this train. "
                            + "Remaining carriages stay in place.").withStyle(ChatFormatting.YELLOW), false);
        }

        // -1 is passed for a whole-train retrieval; otherwise this is the chosen carriage's index.
        // The same value is stored in the history entry.
        int removeFrom = carriage == null ? -1 : carriage.index();
        // Read while the body is still in the level; the retrieval removes it.
        Vec3 driverPos = TrainLookup.getDriverPosition(level, trainId);
        TrainRetrieval.Result result = TrainRetrieval.validateAndRetrieve(level, trainId, removeFrom);
        if (!result.success()) {
            source.sendFailure(Component.literal(result.failure()));
            return 0;
        }

        // The length is computed from the retrieved structures and stored in the item together
        // with the train id and name.
        double length = TrainStructures.consistLength(level, result.structures());
        ItemStack relocator = RelocatorItemData.forStored(
                trainId, info.name(), result.structures(), length);
        // If the inventory cannot take the item, it is dropped at the player instead.
        if (!player.getInventory().add(relocator)) {
            player.drop(relocator, false);
        }

        // The driver position was read before retrieval. The note is set only when riders were
        // ejected; for example, 2 ejected gives "2 rider(s) ejected".
        TrainHistory.get(player.server).record(new HistoryEntry(
                System.currentTimeMillis(),
                carriage == null ? HistoryEvent.RETRIEVE_FULL : HistoryEvent.RETRIEVE_CARRIAGE,
                trainId, info.name(),
                player.getUUID(), player.getGameProfile().getName(),
                info.dimension(), driverPos, removeFrom,
                carriage == null ? null : carriage.label(),
                result.ridersEjected() > 0 ? result.ridersEjected() + " rider(s) ejected" : null));

        // A full retrieval reports the size of result.retrieved(), e.g. " (3 carriage(s))".
        source.sendSuccess(() -> Component.literal("retrieved " + info.displayName()
                + (carriage == null
                        ? " (" + result.retrieved().size() + " carriage(s))"
                        : " carriage " + carriage.label())).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }
}
