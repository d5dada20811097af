/*
 * Carries a player's request to grab a knot on a rope strand, given by knot index and range, or to
 * release it. The codec writes the UUID, a varint knot index, the stop flag and the range. On the
 * main thread the handler rejects a non-finite range and finds the rope with RopeManager.find in
 * the sender's level. It then calls knotGrab().request or knotGrab().stop with the sender's UUID.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.strand.AttachedRopePhysicsObject;
import com.rallarel.loconautics.common.strand.RopeManager;
import com.rallarel.loconautics.network.PacketTargets;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server request to grab or release a knot on an {@link AttachedRopePhysicsObject} strand.
 */
public record StrandKnotGrabPacket(UUID strandUUID, int knotIndex, boolean stop, float range)
    implements CustomPacketPayload {

    public static final Type<StrandKnotGrabPacket> TYPE =
        new Type<>(LoconauticsConstants.id("strand_knot_grab"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StrandKnotGrabPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.strandUUID());
                // A varint takes one byte for indices 0 to 127.
                buf.writeVarInt(p.knotIndex());
                buf.writeBoolean(p.stop());
                buf.writeFloat(p.range());
            },
            buf -> new StrandKnotGrabPacket(buf.readUUID(), buf.readVarInt(), buf.readBoolean(), buf.readFloat())
        );

    public static StrandKnotGrabPacket stopping(UUID strandUUID) {
        // The index 0 and range 0 are filler; when stop is set the handler passes neither on.
        return new StrandKnotGrabPacket(strandUUID, 0, true, 0F);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StrandKnotGrabPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            // This check runs before the stop branch, so a release carrying a non-finite range is
            // also dropped.
            if (!PacketTargets.finite(packet.range())) return;

            AttachedRopePhysicsObject rope = RopeManager.find(level, packet.strandUUID());
            if (rope == null) return;

            // A release names only the player, not a knot index.
            if (packet.stop()) rope.knotGrab().stop(player.getUUID());
            else rope.knotGrab().request(player.getUUID(), packet.knotIndex(), packet.range());
        });
    }
}
