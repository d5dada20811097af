/*
 * Sends the client the ids of the hose strands that carry fluid forward and backward, and hands
 * both lists to ClientHoseFlow on the main thread. The composite codec writes forward first and
 * then backward, each as a length-prefixed list of UUIDs, and rebuilds the record through its
 * canonical constructor.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.hose.flow.ClientHoseFlow;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client, the ids of the hose strands carrying fluid forward and backward.
 */
public record HoseFlowPacket(List<UUID> forward, List<UUID> backward) implements CustomPacketPayload {

    public static final Type<HoseFlowPacket> TYPE = new Type<>(LoconauticsConstants.id("hose_flow"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HoseFlowPacket> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list()), HoseFlowPacket::forward,
        UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list()), HoseFlowPacket::backward,
        HoseFlowPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HoseFlowPacket pkt, IPayloadContext ctx) {
        // Both lists go to ClientHoseFlow together in one call, without any checks, and empty
        // lists are passed through as they are.
        ctx.enqueueWork(() -> ClientHoseFlow.accept(pkt.forward(), pkt.backward()));
    }
}
