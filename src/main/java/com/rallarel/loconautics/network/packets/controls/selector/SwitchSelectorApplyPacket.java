/*
 * Carries a client's chosen re-skin for one switch on a control panel, and applies it when the
 * packet arrives. The codec carries the panel position, the slot and four appearance integers.
 * handle hands them to PanelPartEdit.run, whose callback rebuilds the slot's SwitchPart. The
 * rebuilt part keeps the switch's current power and link and takes clamped body, knob colour,
 * style and option values from the packet.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.network.packets.controls.PanelPartEdit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Applies the Switch control preset re-skin. */
public record SwitchSelectorApplyPacket(BlockPos panelPos, int slot, int body, int knobColor, int style, int options)
        implements CustomPacketPayload {

    /**
     * Payload id built from "switch_selector_apply" through LoconauticsConstants.id.
     */
    public static final Type<SwitchSelectorApplyPacket> TYPE =
            new Type<>(LoconauticsConstants.id("switch_selector_apply"));

    /**
     * Wire order for the payload; each int after the position is a VarInt, and reordering entries
     * changes the byte layout on both ends.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SwitchSelectorApplyPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SwitchSelectorApplyPacket::panelPos,
                    ByteBufCodecs.VAR_INT, SwitchSelectorApplyPacket::slot,
                    ByteBufCodecs.VAR_INT, SwitchSelectorApplyPacket::body,
                    ByteBufCodecs.VAR_INT, SwitchSelectorApplyPacket::knobColor,
                    ByteBufCodecs.VAR_INT, SwitchSelectorApplyPacket::style,
                    ByteBufCodecs.VAR_INT, SwitchSelectorApplyPacket::options,
                    SwitchSelectorApplyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The part is typed as SwitchPart through the class argument. The style and options are
     * clamped with PanelStyles.SWITCH, and the body and colour are clamped with the shared
     * PanelPartType helpers, so raw values from the sender never reach the constructor.
     */
    public static void handle(SwitchSelectorApplyPacket packet, IPayloadContext ctx) {
        PanelPartEdit.run(ctx, packet.panelPos(), packet.slot(), SwitchPart.class,
                (player, panel, slot, part) -> panel.replacePart(slot, new SwitchPart(
                        part.power(), part.link(),
                        PanelPartType.clampBody(packet.body()),
                        PanelPartType.clampColor(packet.knobColor()),
                        PanelStyles.SWITCH.clamp(packet.style()),
                        PanelStyles.SWITCH.clampOptions(packet.options()))));
    }
}
