/*
 * Resolves a typed train reference to a UUID and looks it up in the train registry. It prints a
 * header, the driver's block position, a note when the train is parked rather than loaded, a
 * divider, and clickable Teleport and Retrieve buttons. The buttons carry the full UUID, so the
 * follow-up commands never have to resolve the typed text again. teleport repeats the same resolve
 * and lookup, then places the player at the first free two-block gap that findSafeSpot finds above
 * the train. When a player issues either command, an entry is appended to the server-wide
 * TrainHistory.
 */
package com.rallarel.loconautics.content.trainlookup.commands;

import com.rallarel.loconautics.content.trainlookup.TrainLookup;
import com.rallarel.loconautics.content.trainlookup.history.HistoryEntry;
import com.rallarel.loconautics.content.trainlookup.history.HistoryEvent;
import com.rallarel.loconautics.content.trainlookup.history.TrainHistory;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /loconautics find <train>}. Resolves the train, prints where its driver is
 * (or where it was parked when not loaded) and a compact block of RunCommand buttons.
 * {@link #teleport} moves the player to a free spot above the train.
 */
public final class FindCommand {

    private FindCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The train argument is greedy, so a name containing spaces is read to the end of the line
        // as one value.
        return Commands.literal("find")
                .then(Commands.argument("train", StringArgumentType.greedyString())
                        .suggests(TrainArguments::suggestTrain)
                        .executes(FindCommand::run));
    }

    private static int run(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        String needle = StringArgumentType.getString(context, "train");

        // Resolution and the registry lookup can fail separately, which is why there are two
        // distinct failure messages.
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

        source.sendSuccess(() -> header(info), false);
        // Coordinates are floored rather than cast, so negative values go to the lower block: x =
        // -3.2 prints -4, not -3.
        source.sendSuccess(() -> Component.literal("Location: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(LookupChat.dimensionName(info.dimension()) + ", "
                        + (int) Math.floor(position.x) + " " + (int) Math.floor(position.y) + " "
                        + (int) Math.floor(position.z)).withStyle(ChatFormatting.WHITE)), false);
        if (!info.loaded()) {
            source.sendSuccess(() -> Component.literal("Not loaded, this is where it was parked")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }
        source.sendSuccess(LookupChat::divider, false);
        source.sendSuccess(() -> actions(uuid), false);

        // Only player sources are recorded, because the entry needs a player UUID and profile
        // name; console runs print the same output but leave no history.
        if (source.getEntity() instanceof ServerPlayer player) {
            TrainHistory.get(player.server).record(new HistoryEntry(
                    System.currentTimeMillis(), HistoryEvent.FIND_VIEW, uuid, info.name(),
                    player.getUUID(), player.getGameProfile().getName(),
                    info.dimension(), position, -1, null, null));
        }
        return 1;
    }

    private static Component header(TrainLookup.TrainInfo info) {
        return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(info.displayName()).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(info.shortId()).withStyle(ChatFormatting.GRAY))
                .append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static Component actions(UUID uuid) {
        return button("[Teleport]", ChatFormatting.GREEN, "/loconautics teleport " + uuid)
                .append(Component.literal("  "))
                .append(button("[Retrieve]", ChatFormatting.GOLD, "/loconautics retrieve " + uuid));
    }

    /**
     * The hover text shows the exact command the click will run, and that command includes the
     * full UUID.
     */
    private static MutableComponent button(String label, ChatFormatting color, String command) {
        return Component.literal(label).withStyle(style -> style.withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(command))));
    }

    /**
     * Reads the argument named "train", so whatever node calls this handler must declare an
     * argument under that name.
     */
    public static int teleport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        String needle = StringArgumentType.getString(context, "train");

        UUID uuid = TrainArguments.parseTrain(source, needle);
        if (uuid == null) {
            source.sendFailure(Component.literal("no train matches " + needle));
            return 0;
        }
        TrainLookup.TrainInfo info = TrainLookup.getTrain(level, uuid);
        // Only a player can be moved, so any other kind of source stops here.
        if (info == null || !(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("that train is not in the registry"));
            return 0;
        }
        // The destination comes from the train's own dimension, so a player standing in another
        // dimension is moved across.
        ServerLevel destination = player.server.getLevel(info.dimension());
        if (destination == null) {
            source.sendFailure(Component.literal(info.dimension().location() + " is not loaded"));
            return 0;
        }

        Vec3 position = TrainLookup.getDriverPosition(level, uuid);
        Vec3 spot = findSafeSpot(destination, position);
        // Yaw and pitch are passed back unchanged, so only the player's position changes.
        player.teleportTo(destination, spot.x, spot.y, spot.z, player.getYRot(), player.getXRot());

        source.sendSuccess(() -> Component.literal("teleported to " + info.displayName())
                .withStyle(ChatFormatting.GREEN), false);
        // This entry records the landing spot, whereas the find entry records the driver position
        // itself.
        TrainHistory.get(player.server).record(new HistoryEntry(
                System.currentTimeMillis(), HistoryEvent.TELEPORT, uuid, info.name(),
                player.getUUID(), player.getGameProfile().getName(),
                info.dimension(), spot, -1, null, null));
        return 1;
    }

    /**
     * The first height checked is this many blocks above the target's block.
     */
    private static final int START_LIFT = 5;
    /**
     * Extra steps after the first, so up to 21 heights are tested.
     */
    private static final int MAX_WALK = 20;
    /**
     * Height above the target used when no free gap turns up within the walk.
     */
    private static final int GIVE_UP_LIFT = 25;

    /** Walks upward from a little above the target until two stacked air blocks are found. */
    private static Vec3 findSafeSpot(ServerLevel level, Vec3 target) {
        // One mutable cursor is reused for both reads in every step, so the loop allocates no
        // positions.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int x = floor(target.x);
        int z = floor(target.z);
        // For example, a target at y = 64.7 gives firstY = 69, and the loop tests feet heights 69
        // through 89.
        int firstY = (int) Math.floor(target.y) + START_LIFT;

        for (int step = 0; step <= MAX_WALK; step++) {
            int y = firstY + step;
            // The head block sits at y + 1, so the walk stops before reading above the build
            // limit.
            if (y + 1 > level.getMaxBuildHeight()) break;
            boolean feet = level.getBlockState(cursor.set(x, y, z)).isAir();
            boolean head = level.getBlockState(cursor.set(x, y + 1, z)).isAir();
            // The result is centred on the block, so x = -3.2 becomes -4 + 0.5 = -3.5.
            if (feet && head) return new Vec3(x + 0.5, y, z + 0.5);
        }
        // With y = 64.7, the fallback is 64 + 25 = 89, which is used whether or not that spot is
        // free.
        return new Vec3(x + 0.5, Math.floor(target.y) + GIVE_UP_LIFT, z + 0.5);
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
