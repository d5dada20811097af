/*
 * Lets a player rename the Sable train standing at a station. The codec carries the station
 * position and a name capped at MAX_NAME_LENGTH. handle queues the work on the main thread, checks
 * that the sender may edit the station, finds the parked train straight from the position and
 * passes the trimmed name to SableTrainSpawner.nameConsist.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.network.PacketTargets;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: rename the Sable train parked at the station at {@code stationPos} (the
 * station screen's name box).
 */
public record StationSetTrainNamePacket(BlockPos stationPos, String name) implements CustomPacketPayload {
    /** Max length of a train name on the wire. */
    public static final int MAX_NAME_LENGTH = 128;

    /**
     * Payload id; client and server must register the same one.
     */
    public static final Type<StationSetTrainNamePacket> TYPE =
            new Type<>(LoconauticsConstants.id("station_set_train_name"));

    /**
     * Field order is the wire order. A name longer than MAX_NAME_LENGTH fails to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationSetTrainNamePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, StationSetTrainNamePacket::stationPos,
                    ByteBufCodecs.stringUtf8(MAX_NAME_LENGTH), StationSetTrainNamePacket::name,
                    StationSetTrainNamePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StationSetTrainNamePacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Permission is checked before the world is searched for a train.
            if (!PacketTargets.canEditStation(player, payload.stationPos())) return;
            ServerLevel level = player.serverLevel();
            // Unlike disassembly, the lookup works from the position alone; no station block
            // entity is fetched here.
            SableTrain parked = SableTrainSpawner.findParkedTrainAt(level, payload.stationPos());
            // Only a train standing at the station is renamed; a blank name keeps the old one.
            if (parked == null || payload.name().isBlank()) return;
            // Trimmed only after the blank check, so "  Express " is stored as "Express", while a
            // name of spaces alone was already refused.
            SableTrainSpawner.nameConsist(level, parked, payload.name().trim());
        });
    }
}
