/*
 * Carries a client's chosen re-skin for one lever on a control panel, and applies it when the
 * packet arrives. The codec carries the panel position, the slot and four appearance integers.
 * handle hands them to PanelPartEdit.run, whose callback replaces the slot's LeverPart with a new
 * one. The new part keeps the old part's power and link, so the lever's output and wiring survive
 * the re-skin, and it takes clamped body, knob colour, style and option values from the packet.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.network.packets.controls.PanelPartEdit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Applies the Lever control preset re-skin. */
public record LeverSelectorApplyPacket(BlockPos panelPos, int slot, int body, int knobColor, int style, int options)
        implements CustomPacketPayload {

    /**
     * Payload id built from "lever_selector_apply" through LoconauticsConstants.id.
     */
    public static final Type<LeverSelectorApplyPacket> TYPE =
            new Type<>(LoconauticsConstants.id("lever_selector_apply"));

    /**
     * Field order here is the wire order in both directions, and all five ints are VarInts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LeverSelectorApplyPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, LeverSelectorApplyPacket::panelPos,
                    ByteBufCodecs.VAR_INT, LeverSelectorApplyPacket::slot,
                    ByteBufCodecs.VAR_INT, LeverSelectorApplyPacket::body,
                    ByteBufCodecs.VAR_INT, LeverSelectorApplyPacket::knobColor,
                    ByteBufCodecs.VAR_INT, LeverSelectorApplyPacket::style,
                    ByteBufCodecs.VAR_INT, LeverSelectorApplyPacket::options,
                    LeverSelectorApplyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The callback's part is a LeverPart because of the class argument. Carrying over power() and
     * link() keeps the lever's current state, and the style and options are clamped against
     * PanelStyles.LEVER rather than another control's style set.
     */
    public static void handle(LeverSelectorApplyPacket packet, IPayloadContext ctx) {
        PanelPartEdit.run(ctx, packet.panelPos(), packet.slot(), LeverPart.class,
                (player, panel, slot, part) -> panel.replacePart(slot, new LeverPart(
                        part.power(), part.link(),
                        PanelPartType.clampBody(packet.body()),
                        PanelPartType.clampColor(packet.knobColor()),
                        PanelStyles.LEVER.clamp(packet.style()),
                        PanelStyles.LEVER.clampOptions(packet.options()))));
    }
}
