/*
 * The server sends the whole set of track-host sub-level frame poses in one packet. encode writes
 * a count followed by each FramePose in its own wire format. decode reads the same count back and
 * rebuilds the list in the same order. handle gives the list to TrackHostFramesClient.replace on
 * the client main thread. An empty list still sends a zero count and reaches replace.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.FramePose;
import com.rallarel.loconautics.common.sable.TrackHostFramesClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S → C bulk update of track-host sub-level frames. The client hands these to
 * {@link com.rallarel.loconautics.common.sable.TrackHostFramesClient}, replacing
 * the previous set.
 */
public record SubLevelFrameSyncPacket(List<FramePose> frames) implements CustomPacketPayload {
    public static final Type<SubLevelFrameSyncPacket> TYPE =
            new Type<>(LoconauticsConstants.id("sublevel_frame_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SubLevelFrameSyncPacket> STREAM_CODEC =
            StreamCodec.of(SubLevelFrameSyncPacket::encode, SubLevelFrameSyncPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SubLevelFrameSyncPacket packet) {
        // This is a widening cast: RegistryFriendlyByteBuf is a FriendlyByteBuf. It gives
        // FramePose.write the buffer type it takes.
        var out = (net.minecraft.network.FriendlyByteBuf) buf;
        // The count comes first so decode knows how many poses follow and can size its list.
        out.writeVarInt(packet.frames.size());
        for (FramePose frame : packet.frames) frame.write(out);
    }

    private static SubLevelFrameSyncPacket decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // The decoded count sets the starting capacity. Each FramePose.read must consume exactly
        // what write produced, or every following pose is misread.
        List<FramePose> frames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) frames.add(FramePose.read(buf));
        return new SubLevelFrameSyncPacket(frames);
    }

    public static void handle(SubLevelFrameSyncPacket packet, IPayloadContext context) {
        // replace runs on the main thread so client code that reads the frames never sees a
        // half-swapped set.
        context.enqueueWork(() ->
                com.rallarel.loconautics.common.sable.TrackHostFramesClient.replace(packet.frames()));
    }
}
