package com.rallarel.loconautics.content.analogcontroller;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.network.packets.train.TrainHornPacket;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.foundation.advancement.AllAdvancements;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

// Logical control: the server locates the whistle; the visual honk and steam belong to the clients.
public final class TrainHorn {

    private TrainHorn() {}

    /**
     * Finds the nearest whistle on any sublevel of the train carrying the controller at
     * {@code clicked}; null if the controller isn't on a train or nothing there has a whistle.
     */
    @Nullable
    public static BlockPos nearestWhistle(ServerLevel level, BlockPos clicked) {
        // A controller outside any sublevel cannot be on a train.
        if (!(Sable.HELPER.getContaining(level, clicked) instanceof ServerSubLevel own))
            return null;
        // Converts the controller to world space so it can be compared with whistles on other
        // sublevels of the consist.
        Vec3 player = own.logicalPose().transformPosition(Vec3.atCenterOf(clicked));

        // Single-element arrays, because the lambda below can only capture effectively final
        // variables.
        final BlockPos[] best = {null};
        final double[] bestDist = {Double.MAX_VALUE};
        for (UUID id : TrainConsist.connectedSubLevels(level, own.getUniqueId())) {
            ServerSubLevel sub = SubLevelData.resolve(level, id);
            SubLevelBlocks.forEachBlock(sub, (pos, state) -> {
                if (!(state.getBlock() instanceof WhistleBlock))
                    return true;
                // Each whistle is converted through its own sublevel's pose. Squared distance is
                // enough for picking the nearest.
                double d = sub.logicalPose().transformPosition(Vec3.atCenterOf(pos)).distanceToSqr(player);
                // Strict comparison: on a tie, the first whistle visited is kept.
                if (d < bestDist[0]) {
                    bestDist[0] = d;
                    // Copied with immutable() so the stored position cannot change after the
                    // callback returns.
                    best[0] = pos.immutable();
                }
                return true;
            });
        }
        // Still null if no sublevel in the consist holds a whistle.
        return best[0];
    }

    /** Honks (or releases) the given whistle for {@code player}: awards the advancement, fires the
     *  resonate event, and broadcasts the client-side visual. */
    public static void sound(ServerPlayer player, BlockPos whistle, boolean on) {
        sound(player, whistle, on, 1f);
    }

    /** As {@link #sound(ServerPlayer, BlockPos, boolean)}, passing {@code strength} along with the
     *  broadcast visual. */
    public static void sound(ServerPlayer player, BlockPos whistle, boolean on, float strength) {
        // The advancement and resonate event fire only on a honk, never on a release.
        if (on) {
            AllAdvancements.TRAIN_WHISTLE.awardTo(player);
            // Emitted at the player's position, not at the whistle.
            player.level().gameEvent(player, GameEvent.RESONATE_15, player.position());
        }
        blow(player.serverLevel(), whistle, on, strength);
    }

    /** Broadcasts the honk/release visual for {@code whistle} to everyone in its dimension. */
    public static void blow(ServerLevel level, BlockPos whistle, boolean on) {
        blow(level, whistle, on, 1f);
    }

    /** As {@link #blow(ServerLevel, BlockPos, boolean)}, passing {@code strength} along with the
     *  broadcast visual. */
    public static void blow(ServerLevel level, BlockPos whistle, boolean on, float strength) {
        // Sent to every player in the dimension, whatever their distance from the whistle.
        PacketDistributor.sendToPlayersInDimension(level, new TrainHornPacket(whistle, on, strength));
    }
}
