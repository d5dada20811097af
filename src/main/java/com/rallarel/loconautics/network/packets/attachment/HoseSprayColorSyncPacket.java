/*
 * Sends a map from fluid id to an array of int colors from server to client and installs it
 * through HoseSprayColors.setDatapack. The codec writes a varint entry count, then for each entry
 * the id, a varint color count and every color as a fixed 4-byte int. read consumes the same
 * fields in the same order and checks both counts before allocating anything. handle defers the
 * install with enqueueWork so the color table is replaced on the main thread.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.hose.spray.HoseSprayColors;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client mirror of datapack fluid colors for spray rendering. */
public record HoseSprayColorSyncPacket(Map<ResourceLocation, int[]> byFluid) implements CustomPacketPayload {

    public static final Type<HoseSprayColorSyncPacket> TYPE =
        new Type<>(LoconauticsConstants.id("hose_spray_color_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HoseSprayColorSyncPacket> STREAM_CODEC =
        StreamCodec.of(HoseSprayColorSyncPacket::write, HoseSprayColorSyncPacket::read);

    /**
     * Caps on the entry count and on the colors per fluid; only read checks them.
     */
    private static final int MAX_FLUIDS = 4096;
    private static final int MAX_COLORS = 64;

    private static void write(RegistryFriendlyByteBuf buf, HoseSprayColorSyncPacket p) {
        // Field order here must match read exactly, since nothing on the wire marks where one
        // field ends.
        buf.writeVarInt(p.byFluid.size());
        for (Map.Entry<ResourceLocation, int[]> e : p.byFluid.entrySet()) {
            buf.writeResourceLocation(e.getKey());
            int[] c = e.getValue();
            buf.writeVarInt(c.length);
            for (int v : c) buf.writeInt(v);
        }
    }

    private static HoseSprayColorSyncPacket read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // A varint can decode as negative, so both ends of the range are rejected before the loop
        // runs.
        if (n < 0 || n > MAX_FLUIDS) throw new DecoderException("spray color sync for " + n + " fluids");
        // A LinkedHashMap keeps the entries in the order they arrived, which is the sender's
        // iteration order.
        Map<ResourceLocation, int[]> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            ResourceLocation id = buf.readResourceLocation();
            int len = buf.readVarInt();
            // The length is checked before new int[len], so a count of 65 throws here instead of
            // allocating and reading 65 ints.
            if (len < 0 || len > MAX_COLORS) throw new DecoderException("spray color sync for " + id + " with " + len + " colors");
            int[] c = new int[len];
            for (int j = 0; j < len; j++) c[j] = buf.readInt();
            map.put(id, c);
        }
        return new HoseSprayColorSyncPacket(map);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HoseSprayColorSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> HoseSprayColors.setDatapack(packet.byFluid()));
    }
}
