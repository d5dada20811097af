/*
 * Carries one station's parked-train snapshot from the server to every connected player. broadcast
 * cleans up the arguments and folds the parked flag into the approach field, sending 0 when a
 * train is parked. clear sends the sentinel values for an empty station. On the client, handle
 * reads the flag back from approach and hands everything to
 * SableTrainClientRegistry.setStationParked on the main thread.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → all players: station's parked train snapshot.
 *
 * <p>{@code approach == 0} means a train is parked at the station.
 * {@code carriages} is the consist's color layout.
 */
public record StationParkedSyncPacket(
        BlockPos pos,
        String name,
        java.util.List<Integer> carriages,
        int mapColorIndex,
        String iconType,
        float approach
) implements CustomPacketPayload {
    public static final Type<StationParkedSyncPacket> TYPE =
            new Type<>(LoconauticsConstants.id("station_parked_sync"));

    /**
     * The wire order is pos, name, carriage list, color index, icon, approach, and it must match
     * the record constructor. The name string has no length cap of its own. The icon string is
     * limited to 128 characters. The carriage list is a length prefix followed by one fixed
     * four-byte int per entry.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationParkedSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, StationParkedSyncPacket::pos,
                    ByteBufCodecs.STRING_UTF8, StationParkedSyncPacket::name,
                    ByteBufCodecs.INT.apply(ByteBufCodecs.list()), StationParkedSyncPacket::carriages,
                    ByteBufCodecs.INT, StationParkedSyncPacket::mapColorIndex,
                    ByteBufCodecs.stringUtf8(128), StationParkedSyncPacket::iconType,
                    ByteBufCodecs.FLOAT, StationParkedSyncPacket::approach,
                    StationParkedSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StationParkedSyncPacket payload, IPayloadContext context) {
        // Packets are handled on the network thread, so the registry update is queued onto the
        // client main thread. The parked flag is not on the wire. It is rebuilt as approach
        // exactly 0.0f, which broadcast always sends for a parked train.
        context.enqueueWork(() -> SableTrainClientRegistry.setStationParked(
                payload.pos(), payload.approach() == 0.0f, payload.name(), payload.carriages(),
                payload.mapColorIndex(), payload.iconType(),
                payload.approach()));
    }

    /** Server broadcast with an approach distance; a parked train is sent as approach 0. */
    public static void broadcast(BlockPos pos, boolean parked, String name, java.util.List<Integer> carriages,
                                 int mapColorIndex, String iconType, float approach) {
        // immutable() keeps a mutable position from changing after the packet is built. Null name
        // and icon become empty strings because the string codecs cannot write null. List.copyOf
        // takes a snapshot of the caller's list.
        net.neoforged.neoforge.network.PacketDistributor.sendToAllPlayers(
                new StationParkedSyncPacket(pos.immutable(), name == null ? "" : name,
                        carriages == null ? java.util.List.of() : java.util.List.copyOf(carriages),
                        mapColorIndex, iconType == null ? "" : iconType, parked ? 0.0f : approach));
    }

    /** Server broadcast: the station has no parked train. */
    public static void clear(BlockPos pos) {
        // Example: clear(pos) sends parked=false with approach Float.MAX_VALUE. The client then
        // sees parked as false (MAX_VALUE is not 0), an empty layout, and the farthest possible
        // approach.
        broadcast(pos, false, "", java.util.List.of(), 0, "", Float.MAX_VALUE);
    }
}
