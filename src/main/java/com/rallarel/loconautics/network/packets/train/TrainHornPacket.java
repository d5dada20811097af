/*
 * The server relays a whistle pull to clients. The packet carries the whistle position, whether to
 * start or stop the horn, and a strength. The codec writes these three fields in record order.
 * handle queues a call to WhistleHonks.honk on the client main thread, passing the values
 * unchanged.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.analogcontroller.WhistleHonks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → clients: relay a whistle pull to start or stop the horn at
 * {@code whistle}, with the given {@code strength}.
 */
public record TrainHornPacket(BlockPos whistle, boolean honk, float strength) implements CustomPacketPayload {
    public static final Type<TrainHornPacket> TYPE =
            new Type<>(LoconauticsConstants.id("train_horn"));

    /**
     * The wire order is position, start/stop flag, strength float, matching the record
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrainHornPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, TrainHornPacket::whistle,
                    ByteBufCodecs.BOOL, TrainHornPacket::honk,
                    ByteBufCodecs.FLOAT, TrainHornPacket::strength,
                    TrainHornPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TrainHornPacket payload, IPayloadContext context) {
        // The honk runs on the client main thread, not the network thread. honk=true starts the
        // horn and false stops it, with the strength passed straight through.
        context.enqueueWork(() -> WhistleHonks.honk(payload.whistle(), payload.honk(), payload.strength()));
    }
}
