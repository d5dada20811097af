/*
 * The server sends one sub-level's suspension lean to clients as a UUID and the four quaternion
 * components. The codec writes the UUID, then x, y, z, w, for 32 bytes in all: a 16-byte UUID plus
 * four 4-byte floats. It reads them back in the same order. handle rebuilds a Quaternionf and
 * stores it through SableTrainClientRegistry.putLean on the client main thread.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaternionf;

/**
 * Server → clients: the lean quaternion for a sub-level, stored on the client
 * through {@link SableTrainClientRegistry#putLean}.
 */
public record SuspensionLeanPacket(UUID subLevelId, float x, float y, float z, float w)
        implements CustomPacketPayload {

    public static final Type<SuspensionLeanPacket> TYPE =
            new Type<>(LoconauticsConstants.id("suspension_lean"));

    /**
     * The read order must mirror the write order exactly. The constructor takes x, y, z, w, the
     * same order the floats are written in.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SuspensionLeanPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeUUID(p.subLevelId());
                buf.writeFloat(p.x());
                buf.writeFloat(p.y());
                buf.writeFloat(p.z());
                buf.writeFloat(p.w());
            }, buf -> new SuspensionLeanPacket(
                    buf.readUUID(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SuspensionLeanPacket packet, IPayloadContext context) {
        // A new Quaternionf is built for each packet, so the registry gets its own instance per
        // update. The components are stored as sent, with no normalization.
        context.enqueueWork(() ->
                com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry.putLean(
                        packet.subLevelId(),
                        new org.joml.Quaternionf(packet.x(), packet.y(), packet.z(), packet.w())));
    }
}
