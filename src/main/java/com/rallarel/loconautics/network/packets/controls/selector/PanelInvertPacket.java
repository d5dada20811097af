/*
 * Sets the inverted flag for the redstone output of a single panel slot. The codec carries the
 * panel position, the slot and one boolean. handle passes them through PanelPartEdit.run with
 * RedstoneLinkedPart as the required part class. Unlike the selector re-skin packets, this one
 * changes the flag through panel.setInverted rather than building a replacement part.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.RedstoneLinkedPart;
import com.rallarel.loconautics.network.packets.controls.PanelPartEdit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sets whether a redstone-linked part's output is inverted.
 */
public record PanelInvertPacket(BlockPos panelPos, int slot, boolean inverted)
        implements CustomPacketPayload {

    /**
     * Payload id built from "panel_invert".
     */
    public static final Type<PanelInvertPacket> TYPE =
            new Type<>(LoconauticsConstants.id("panel_invert"));

    /**
     * The boolean is sent as a single byte after the VarInt slot.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PanelInvertPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, PanelInvertPacket::panelPos,
                    ByteBufCodecs.VAR_INT, PanelInvertPacket::slot,
                    ByteBufCodecs.BOOL, PanelInvertPacket::inverted,
                    PanelInvertPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The callback ignores its part argument and only forwards the slot and the new flag to the
     * panel.
     */
    public static void handle(PanelInvertPacket packet, IPayloadContext ctx) {
        PanelPartEdit.run(ctx, packet.panelPos(), packet.slot(), RedstoneLinkedPart.class,
                (player, panel, slot, part) -> panel.setInverted(slot, packet.inverted()));
    }
}
