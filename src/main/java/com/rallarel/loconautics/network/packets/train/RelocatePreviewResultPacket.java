/*
 * Returns the server's verdict on a relocation preview to the client. The pick that was asked
 * about is encoded with RailPick's codec and sent back alongside the blocked flag. The handler
 * gives both to SableTrainRelocator.acceptPreview on the main thread, so the answer arrives paired
 * with the pick it was computed for.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.relocator.SableTrainRelocator;
import com.rallarel.loconautics.trainphysics.rail.RailPick;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: the outcome of a {@link RelocatePreviewPacket}, echoing
 *  the pick. */
public record RelocatePreviewResultPacket(RailPick pick, boolean blocked)
        implements CustomPacketPayload {

    public static final Type<RelocatePreviewResultPacket> TYPE =
            new Type<>(LoconauticsConstants.id("relocate_preview_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RelocatePreviewResultPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                RailPick.STREAM_CODEC.encode(buf, p.pick());
                buf.writeBoolean(p.blocked());
            }, buf -> new RelocatePreviewResultPacket(
                    RailPick.STREAM_CODEC.decode(buf), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RelocatePreviewResultPacket packet, IPayloadContext ctx) {
        // No request id is carried, so the pick itself is the only link back to the preview that
        // asked.
        ctx.enqueueWork(() -> SableTrainRelocator.acceptPreview(packet.pick(), packet.blocked()));
    }
}
