/*
 * Carries one station position from the client's assembly screen to the server and starts a Sable
 * assembly there. The codec sends only the BlockPos. On receipt, handle queues the work for the
 * main thread and drops packets whose sender is not a server player or may not edit that station.
 * It then hands the player and position to StationAssembly.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.network.PacketTargets;
import com.rallarel.loconautics.trainphysics.spawn.StationAssembly;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: assemble the consist at the station at {@code stationPos} as Sable trains
 * (the assembly screen's Sable button).
 */
public record AssembleSableTrainPacket(BlockPos stationPos) implements CustomPacketPayload {

    /**
     * Id the payload is routed by; both sides must register the same one for the packet to arrive.
     */
    public static final Type<AssembleSableTrainPacket> TYPE =
            new Type<>(LoconauticsConstants.id("assemble_sable_train"));

    /**
     * The position is the whole payload, written with BlockPos's own codec and rebuilt through the
     * record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssembleSableTrainPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, AssembleSableTrainPacket::stationPos,
                    AssembleSableTrainPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AssembleSableTrainPacket payload, IPayloadContext context) {
        // Assembly moves blocks into sub-levels, so it runs on the main thread.
        context.enqueueWork(() -> {
            // Any sender other than a ServerPlayer ends the work here, with no reply.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Only players allowed to edit the station may assemble at it.
            if (!PacketTargets.canEditStation(player, payload.stationPos())) return;
            StationAssembly.assembleFromStation(player, payload.stationPos());
        });
    }
}
