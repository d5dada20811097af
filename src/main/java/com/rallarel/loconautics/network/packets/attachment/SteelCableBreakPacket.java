/*
 * Handles a client request to break one steel cable strand, named by UUID. On the main thread the
 * handler gets the strand and rope managers for the sender's level and finds the strand. It checks
 * that at least one strand point lies within reach of the player's eye, then passes the strand,
 * both managers and the player to SteelCableStrandDriver.breakStrand. If the sender is not a
 * server player, a manager is null, the UUID is unknown or no point is in reach, the request is
 * dropped without a reply.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandDriver;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3d;

/** Client request to break a steel cable strand; only honored when a strand point is within reach. */
public record SteelCableBreakPacket(UUID strandUUID) implements CustomPacketPayload {

    /**
     * Reach in blocks from the eye to any single strand point. It is compared squared in
     * withinReach.
     */
    private static final double MAX_BREAK_REACH = 16.0D;

    public static final Type<SteelCableBreakPacket> TYPE = new Type<>(LoconauticsConstants.id("steel_cable_break"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SteelCableBreakPacket> STREAM_CODEC =
        StreamCodec.composite(UUIDUtil.STREAM_CODEC, SteelCableBreakPacket::strandUUID, SteelCableBreakPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SteelCableBreakPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
                return;
            }

            SteelCableStrandManager strands = SteelCableStrandManager.get(level);
            SteelCableRopeManager ropes = SteelCableRopeManager.get(level);
            // Both managers are needed by breakStrand, so a missing one ends the request.
            if (strands == null || ropes == null) return;

            SteelCableStrand strand = strands.get(packet.strandUUID());
            // Reach is measured from the player's position on the server, not from anything the
            // client sends.
            if (strand == null || !withinReach(player, strand)) return;
            SteelCableStrandDriver.breakStrand(level, strands, ropes, strand, player);
        });
    }

    private static boolean withinReach(ServerPlayer player, SteelCableStrand strand) {
        // A strand with no point list counts as out of reach.
        if (strand.points == null) return false;
        Vec3 eye = player.getEyePosition();
        for (Vector3d p : strand.points) {
            // The squared comparison avoids a square root. The limit is 16 * 16 = 256, so a point
            // offset by (10, 10, 5) gives 225 and passes, while (12, 12, 0) gives 288 and fails.
            if (eye.distanceToSqr(p.x, p.y, p.z) <= MAX_BREAK_REACH * MAX_BREAK_REACH) return true;
        }
        return false;
    }
}
