/*
 * A client asks the server to restyle the train at a station with a map color index and an icon
 * id. The codec caps the icon id at MAX_ICON_ID_LENGTH characters. handle runs on the server main
 * thread and drops the request unless the sender is a ServerPlayer that
 * PacketTargets.canEditStation allows for that position. Otherwise it passes the station position
 * and both values unchanged to SableTrainSpawner.setTrainStyleFromStation.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.network.PacketTargets;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the train at {@code stationPos} should wear
 * {@code mapColorIndex} and {@code iconType}.
 */
public record StationSetTrainColorPacket(BlockPos stationPos, int mapColorIndex, String iconType) implements CustomPacketPayload {
    /** Max length of the icon id string on the wire. */
    public static final int MAX_ICON_ID_LENGTH = 128;

    public static final Type<StationSetTrainColorPacket> TYPE =
            new Type<>(LoconauticsConstants.id("station_set_train_color"));

    /**
     * Field order is position, color index, icon. Decoding fails on an icon id longer than
     * MAX_ICON_ID_LENGTH, so oversized ids never reach handle.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationSetTrainColorPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, StationSetTrainColorPacket::stationPos,
                    ByteBufCodecs.INT, StationSetTrainColorPacket::mapColorIndex,
                    ByteBufCodecs.stringUtf8(MAX_ICON_ID_LENGTH), StationSetTrainColorPacket::iconType,
                    StationSetTrainColorPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StationSetTrainColorPacket payload, IPayloadContext context) {
        // The permission check and the spawner call touch world state, so they run on the server
        // main thread, not the network thread.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // The check rejects any context without a server-side player, which also binds the
            // typed player that the permission check needs.
            if (!(contextPlayer instanceof ServerPlayer player)) return;
            // Only players allowed to edit the station may restyle its train.
            if (!PacketTargets.canEditStation(player, payload.stationPos())) return;
            // By this point the sender has passed the edit check for this exact stationPos, so the
            // restyle is applied in that player's name.
            com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner
                    .setTrainStyleFromStation(player, payload.stationPos(),
                            payload.mapColorIndex(), payload.iconType());
        });
    }
}
