/*
 * Sets or clears the text label on any panel part. The codec carries the panel position, the slot
 * and a raw string limited to MAX_LENGTH. handle passes them through PanelPartEdit.run with the
 * base PanelPart class, and its callback turns the string into a literal Component, or into null
 * to clear the label.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.network.packets.controls.PanelPartEdit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sets the label of a panel part; a blank label clears it.
 */
public record PanelLabelPacket(BlockPos panelPos, int slot, String raw) implements CustomPacketPayload {

    /**
     * Maximum label length in characters; the string codec enforces it, so a longer raw string
     * fails to encode or decode.
     */
    public static final int MAX_LENGTH = 32;

    public static final Type<PanelLabelPacket> TYPE =
            new Type<>(LoconauticsConstants.id("panel_label"));

    /**
     * stringUtf8 caps raw at MAX_LENGTH on both write and read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PanelLabelPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, PanelLabelPacket::panelPos,
                    ByteBufCodecs.VAR_INT, PanelLabelPacket::slot,
                    ByteBufCodecs.stringUtf8(MAX_LENGTH), PanelLabelPacket::raw,
                    PanelLabelPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * A raw value of "   " is blank, so setLabel gets null and the label is removed. A raw value
     * of " A " is not blank and is stored as Component.literal(" A "), with its spaces kept,
     * because the text is not trimmed.
     */
    public static void handle(PanelLabelPacket packet, IPayloadContext ctx) {
        // Any part type can be labelled.
        PanelPartEdit.run(ctx, packet.panelPos(), packet.slot(), PanelPart.class,
                (player, panel, slot, part) -> panel.setLabel(slot,
                        packet.raw().isBlank() ? null : Component.literal(packet.raw())));
    }
}
