/*
 * Sends each player full strand point lists when they log in, change dimension or respawn, so the
 * client can rebuild its strand state for the level they are now in. sendAll walks the steel
 * cable, screw link and hose managers in turn, keeps the strands that belong to the player's
 * level, and send emits one StrandPointsPacket per strand that has at least two points.
 */
package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.content.hose.HoseStrand;
import com.rallarel.loconautics.content.hose.HoseStrandManager;
import com.rallarel.loconautics.content.screwlink.ScrewLinkStrand;
import com.rallarel.loconautics.content.screwlink.ScrewLinkStrandManager;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.network.packets.attachment.StrandPointsPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "loconautics")
public final class StrandResync {

    private StrandResync() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }

    private static void sendAll(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        MinecraftServer server = level.getServer();

        // Steel cables are filtered by their sub-level ends and their stored dimension together.
        for (SteelCableStrand strand : SteelCableStrandManager.get(server).all()) {
            if (!StrandEndpoints.drivenBy(level, strand.subA, strand.subB, strand.dimension)) {
                continue;
            }
            send(player, strand.type.kind(), strand.id, strand.points,
                    new StrandEnd(strand.subA, strand.localA), new StrandEnd(strand.subB, strand.localB));
        }
        // Screw links are filtered by their sub-level ends alone, with no dimension passed.
        for (ScrewLinkStrand strand : ScrewLinkStrandManager.get(server).all()) {
            if (!StrandEndpoints.drivenBy(level, strand.subA, strand.subB)) {
                continue;
            }
            // The second end is sent as null when localB is null, so the strand goes out with only
            // its first end.
            send(player, StrandKind.SCREW_LINK, strand.id, strand.points,
                    new StrandEnd(strand.subA, strand.localA),
                    strand.localB == null ? null : new StrandEnd(strand.subB, strand.localB));
        }
        // Hoses are filtered by dimension only and are sent without ends, so the client draws them
        // from the synced points alone.
        for (HoseStrand strand : HoseStrandManager.get(server).all()) {
            if (!strand.dimension.equals(level.dimension())) {
                continue;
            }
            send(player, StrandKind.WINCH_HOSE, strand.id, strand.points, null, null);
        }
    }

    private static void send(ServerPlayer player, StrandKind kind, UUID id, @Nullable List<Vector3d> points,
                             @Nullable StrandEnd a, @Nullable StrandEnd b) {
        // Strands with no points or a single point are not sent, since the renderer needs at least
        // two points to draw anything.
        if (points == null || points.size() < 2) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new StrandPointsPacket(kind, id, 0, true, points, a, b));
    }
}
