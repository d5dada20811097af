/*
 * Tells clients whether the driver blaze at a block position inside a sub-level wears a conductor
 * hat. The composite codec sends the sub-level UUID, the block position and the hat flag in that
 * order, then rebuilds the record through its canonical constructor. On arrival the handler passes
 * all three to ConductorHats.setDriver on the main thread.
 */
package com.rallarel.loconautics.network.packets.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.ConductorHats;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> clients: set/clear the conductor hat drawn on a carriage's
 *  driver blaze. */
public record BlazeConductorHatPacket(UUID subLevelId, BlockPos pos, boolean hat)
        implements CustomPacketPayload {

    public static final Type<BlazeConductorHatPacket> TYPE =
            new Type<>(LoconauticsConstants.id("blaze_conductor_hat"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlazeConductorHatPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BlazeConductorHatPacket::subLevelId,
            BlockPos.STREAM_CODEC, BlazeConductorHatPacket::pos,
            ByteBufCodecs.BOOL, BlazeConductorHatPacket::hat,
            BlazeConductorHatPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BlazeConductorHatPacket p, IPayloadContext ctx) {
        // Setting and clearing both go through this one call, with the boolean choosing which.
        ctx.enqueueWork(() -> ConductorHats.setDriver(p.subLevelId(), p.pos(), p.hat()));
    }
}
