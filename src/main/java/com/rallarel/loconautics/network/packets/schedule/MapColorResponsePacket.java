/*
 * Carries chunk colour arrays from the server to the client and passes the whole list to
 * FullscreenMapScreen.acceptColors on the main thread. On the wire an int count comes first,
 * followed by chunk X, chunk Z and the raw colour bytes for each entry. Decoding caps the count at
 * the request packet's MAX_CHUNKS and reads exactly 256 colour bytes per entry.
 */
package com.rallarel.loconautics.network.packets.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.schedule.map.client.FullscreenMapScreen;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: colours for the chunks the player asked for, handed to
 *  the fullscreen map. */
public record MapColorResponsePacket(List<Entry> entries) implements CustomPacketPayload {

    /**
     * Holds one chunk's colours keyed by its chunk coordinates; the array is written as-is, with
     * no length prefix.
     */
    public record Entry(int chunkX, int chunkZ, byte[] colors) {}

    public static final Type<MapColorResponsePacket> TYPE =
            new Type<>(LoconauticsConstants.id("map_color_response"));

    public static final StreamCodec<ByteBuf, MapColorResponsePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public MapColorResponsePacket decode(ByteBuf buf) {
                    int size = buf.readInt();
                    // Counts below zero or above the request cap are refused before the list is
                    // allocated.
                    if (size < 0 || size > MapColorRequestPacket.MAX_CHUNKS) {
                        throw new DecoderException("map color response of " + size + " chunks");
                    }
                    List<Entry> entries = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        int cx = buf.readInt();
                        int cz = buf.readInt();
                        // Decode takes exactly 256 bytes per entry because encode writes no
                        // length. The sender's colour arrays must have that size, or every
                        // following entry is read from the wrong offset.
                        byte[] colors = new byte[256];
                        buf.readBytes(colors);
                        entries.add(new Entry(cx, cz, colors));
                    }
                    return new MapColorResponsePacket(entries);
                }

                @Override
                public void encode(ByteBuf buf, MapColorResponsePacket packet) {
                    buf.writeInt(packet.entries().size());
                    for (Entry e : packet.entries()) {
                        buf.writeInt(e.chunkX());
                        buf.writeInt(e.chunkZ());
                        buf.writeBytes(e.colors());
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MapColorResponsePacket packet, IPayloadContext ctx) {
        // The list is passed through unchanged; acceptColors decides what the map does with it.
        ctx.enqueueWork(() -> FullscreenMapScreen.acceptColors(packet.entries()));
    }
}
