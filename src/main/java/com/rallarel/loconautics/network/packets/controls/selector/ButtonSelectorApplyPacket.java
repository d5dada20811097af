/*
 * Carries a client's chosen re-skin for one button on a control panel, and applies it when the
 * packet arrives. STREAM_CODEC carries the panel position, the slot and four appearance integers.
 * handle passes them to PanelPartEdit.run, whose callback swaps the slot's ButtonPart for a
 * freshly built one. The new part keeps the old part's pressedUntil and link values and takes only
 * clamped body, cap colour, style and option values from the packet.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.network.packets.controls.PanelPartEdit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Applies the Button control preset re-skin. */
public record ButtonSelectorApplyPacket(BlockPos panelPos, int slot, int body, int capColor, int style, int options)
        implements CustomPacketPayload {

    /**
     * Id that names this payload on both ends of the connection, built through
     * LoconauticsConstants.id from "button_selector_apply".
     */
    public static final Type<ButtonSelectorApplyPacket> TYPE =
            new Type<>(LoconauticsConstants.id("button_selector_apply"));

    /**
     * Fields are written and read in exactly this order, so sender and receiver must agree on it.
     * Each int travels as a VarInt, which uses fewer bytes for small non-negative values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ButtonSelectorApplyPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ButtonSelectorApplyPacket::panelPos,
                    ByteBufCodecs.VAR_INT, ButtonSelectorApplyPacket::slot,
                    ByteBufCodecs.VAR_INT, ButtonSelectorApplyPacket::body,
                    ByteBufCodecs.VAR_INT, ButtonSelectorApplyPacket::capColor,
                    ByteBufCodecs.VAR_INT, ButtonSelectorApplyPacket::style,
                    ByteBufCodecs.VAR_INT, ButtonSelectorApplyPacket::options,
                    ButtonSelectorApplyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * ButtonPart.class types the callback's part, which lets it read pressedUntil and link. Every
     * appearance value from the packet passes through a clamp helper before it reaches the
     * constructor, because the sender supplies those integers unchecked.
     */
    public static void handle(ButtonSelectorApplyPacket packet, IPayloadContext ctx) {
        PanelPartEdit.run(ctx, packet.panelPos(), packet.slot(), ButtonPart.class,
                (player, panel, slot, part) -> panel.replacePart(slot, new ButtonPart(
                        part.pressedUntil(), part.link(),
                        PanelPartType.clampBody(packet.body()),
                        PanelPartType.clampColor(packet.capColor()),
                        PanelStyles.BUTTON.clamp(packet.style()),
                        PanelStyles.BUTTON.clampOptions(packet.options()))));
    }
}
