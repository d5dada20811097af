/*
 * Carries one debug line segment to a client and hands it to DebugLinesClient under a slot key on
 * the client's main thread. The codec writes the fields in declaration order: the slot string,
 * start and end as three doubles each, color as a full int, width as a float and ttl as a VarInt.
 * Read must consume them in exactly that order.
 */
package com.rallarel.loconautics.network.packets.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.debug.DebugLinesClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One debug line to render client-side - endpoints, color, width, lifetime. */
public record DebugLinePacket(String slot, Vec3 start, Vec3 end,
                              int color, float width, int ttl) implements CustomPacketPayload {

    public static final Type<DebugLinePacket> TYPE = new Type<>(LoconauticsConstants.id("debug_line"));

    /**
     * Encoding and decoding are split into write and read below, so any field added to the record
     * must go into both at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DebugLinePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p),
            DebugLinePacket::read);

    private static void write(RegistryFriendlyByteBuf buf, DebugLinePacket p) {
        buf.writeUtf(p.slot());
        writeVec(buf, p.start());
        writeVec(buf, p.end());
        buf.writeInt(p.color());
        buf.writeFloat(p.width());
        buf.writeVarInt(p.ttl());
    }

    private static DebugLinePacket read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the first readVec yields start
        // and the second yields end, matching the write order.
        return new DebugLinePacket(buf.readUtf(), readVec(buf), readVec(buf),
                buf.readInt(), buf.readFloat(), buf.readVarInt());
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DebugLinePacket p, IPayloadContext ctx) {
        // The line is applied through enqueueWork so DebugLinesClient is touched on the main
        // thread rather than the network thread.
        ctx.enqueueWork(() -> DebugLinesClient.put(p.slot(), p.start(), p.end(),
                p.color(), p.width(), p.ttl()));
    }
}
