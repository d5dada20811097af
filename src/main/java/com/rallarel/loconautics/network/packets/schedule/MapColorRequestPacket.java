/*
 * The client asks the server for the stored map colours of a list of chunk coordinates. The server
 * answers with a MapColorResponsePacket holding only the chunks its MapColorStorage returns. Each
 * chunk travels as a pair of ints after an int count, and the count is checked against MAX_CHUNKS
 * before any list is allocated. The response codec reuses the same cap.
 */
package com.rallarel.loconautics.network.packets.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.schedule.map.MapColorStorage;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: request the stored map colours of these chunks; the
 *  server replies with the ones it has. */
public record MapColorRequestPacket(List<long[]> chunks) implements CustomPacketPayload {

    public static final Type<MapColorRequestPacket> TYPE =
            new Type<>(LoconauticsConstants.id("map_color_request"));

    /** A request can never legitimately exceed this many chunks. */
    public static final int MAX_CHUNKS = 400;

    public static final StreamCodec<ByteBuf, MapColorRequestPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public MapColorRequestPacket decode(ByteBuf buf) {
                    int size = buf.readInt();
                    // Rejecting a negative or oversized count here means no list is preallocated
                    // from it; a count of 401, for example, throws before any chunk is read.
                    if (size < 0 || size > MAX_CHUNKS) {
                        throw new DecoderException("map color request of " + size + " chunks, cap is " + MAX_CHUNKS);
                    }
                    List<long[]> chunks = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // Each entry is a two-element array of chunk X then chunk Z, widened from
                        // the ints on the wire to longs.
                        chunks.add(new long[] {
                                buf.readInt(), buf.readInt()
                        });
                    }
                    return new MapColorRequestPacket(chunks);
                }

                @Override
                public void encode(ByteBuf buf, MapColorRequestPacket packet) {
                    buf.writeInt(packet.chunks().size());
                    for (long[] c : packet.chunks()) {
                        // The longs are written as ints, matching the two readInt calls in decode.
                        buf.writeInt((int) c[0]);
                        buf.writeInt((int) c[1]);
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MapColorRequestPacket packet, IPayloadContext ctx) {
        // Only a server player can be answered, so from any other context the request is ignored
        // before any work is queued.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            ServerLevel level = player.serverLevel();
            MapColorStorage store = MapColorStorage.get(level);
            // Storage entries are copied into response entries field by field: chunk X, chunk Z
            // and the colour array.
            List<MapColorResponsePacket.Entry> out = new ArrayList<>();
            for (MapColorStorage.MapColorEntry e : store.readBatch(packet.chunks())) {
                out.add(new MapColorResponsePacket.Entry(e.chunkX(), e.chunkZ(), e.colors()));
            }
            // When the storage has none of the requested chunks, no reply is sent at all.
            if (!out.isEmpty()) {
                PacketDistributor.sendToPlayer(player, new MapColorResponsePacket(out));
            }
        });
    }
}
