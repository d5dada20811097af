/*
 * Carries a client's chosen wheel colour for one valve on a control panel, and applies it when the
 * packet arrives. The codec carries only the panel position, the slot and the colour. Unlike the
 * other selector packets, there is no body, style or options value. handle uses PanelPartEdit.run
 * to replace the slot's ValvePart with one that keeps the old degrees and safetyValve values and
 * takes a clamped colour.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;
import com.rallarel.loconautics.network.packets.controls.PanelPartEdit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Applies the Valve control preset re-skin. */
public record ValveSelectorApplyPacket(BlockPos panelPos, int slot, int wheelColor) implements CustomPacketPayload {

    /**
     * Payload id built from "valve_selector_apply".
     */
    public static final Type<ValveSelectorApplyPacket> TYPE =
            new Type<>(LoconauticsConstants.id("valve_selector_apply"));

    /**
     * The three fields are written and read in this order, with slot and wheelColor as VarInts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ValveSelectorApplyPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ValveSelectorApplyPacket::panelPos,
                    ByteBufCodecs.VAR_INT, ValveSelectorApplyPacket::slot,
                    ByteBufCodecs.VAR_INT, ValveSelectorApplyPacket::wheelColor,
                    ValveSelectorApplyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reading degrees() and safetyValve() from the existing part keeps the valve's current setting
     * through the re-skin. The colour passes through PanelPartType.clampColor, the same clamp the
     * other controls use.
     */
    public static void handle(ValveSelectorApplyPacket packet, IPayloadContext ctx) {
        PanelPartEdit.run(ctx, packet.panelPos(), packet.slot(), ValvePart.class,
                (player, panel, slot, part) -> panel.replacePart(slot, new ValvePart(
                        part.degrees(), part.safetyValve(),
                        PanelPartType.clampColor(packet.wheelColor()))));
    }
}
