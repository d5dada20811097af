/*
 * The codec is built with StreamCodec.of from LoadedVariantFamily's own write and read, so the
 * wire layout is whatever those two methods define, and they must stay symmetric. handle runs the
 * rebuild through enqueueWork, so the registry is updated on the main thread rather than the
 * network thread.
 */
package com.rallarel.loconautics.network.packets.variantpicker;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.variantpicker.BlockVariantRegistry;
import com.rallarel.loconautics.content.variantpicker.data.LoadedVariantFamily;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client: full snapshot of the active variant families. The receiver re-seeds
 * {@link BlockVariantRegistry} via {@link BlockVariantRegistry#rebuild(List)}.
 */
public record VariantFamilySyncPacket(List<LoadedVariantFamily> families)
        implements CustomPacketPayload {

    public static final Type<VariantFamilySyncPacket> TYPE = new Type<>(LoconauticsConstants.id("variant_family_sync"));

    /**
     * Writer and reader each handle the whole list at once, and the packet adds no framing of its
     * own around it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VariantFamilySyncPacket> STREAM_CODEC = StreamCodec
            .of((buf, packet) -> LoadedVariantFamily.write(buf, packet.families()), buf -> new VariantFamilySyncPacket(LoadedVariantFamily.read(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VariantFamilySyncPacket packet, IPayloadContext context) {
        // No check on the sender or the contents happens here; each packet received is handed
        // straight to rebuild.
        context.enqueueWork(() -> BlockVariantRegistry.rebuild(packet.families()));
    }
}
