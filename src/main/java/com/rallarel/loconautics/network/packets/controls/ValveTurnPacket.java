/*
 * Client request to turn a valve panel part. After PanelPartEdit's checks, the part is replaced
 * with the clamped angle, and a click plays when the turn crosses a 45-degree step.
 */
package com.rallarel.loconautics.network.packets.controls;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: turn a valve panel part to a new degree reading. Server side reuses
 * {@link PanelPartEdit} to validate reach, resolve the slot, and confirm slot still holds a valve.
 */
public record ValveTurnPacket(BlockPos panelPos, int slot, float degrees) implements CustomPacketPayload {

	public static final Type<ValveTurnPacket> TYPE = new Type<>(LoconauticsConstants.id("valve_turn"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ValveTurnPacket> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, ValveTurnPacket::panelPos,
			ByteBufCodecs.VAR_INT, ValveTurnPacket::slot,
			ByteBufCodecs.FLOAT, ValveTurnPacket::degrees,
			ValveTurnPacket::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ValveTurnPacket packet, IPayloadContext context) {
		PanelPartEdit.run(context, packet.panelPos(), packet.slot(), ValvePart.class, (player, panel, slot, valve) -> {
			// The value is clamped by ValvePart.clamp. Unlike the lever, the part is replaced even
			// when the angle is unchanged.
			float degrees = ValvePart.clamp(packet.degrees());
			// The safety valve flag and wheel colour are copied, so only degrees changes.
			panel.replacePart(slot, new ValvePart(degrees, valve.safetyValve(), valve.wheelColor()));
			// The cast truncates each angle divided by 45. From 40 to 50 this gives 0 then 1, so
			// it clicks, while from 50 to 80 both give 1, so it stays silent. Pitch is 0.6 +
			// degrees/360 × 0.5, so 180 degrees gives 0.85.
			if ((int) (degrees / 45f) != (int) (valve.degrees() / 45f))
				player.level().playSound(null, packet.panelPos(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
						0.2f, 0.6f + (degrees / 360f) * 0.5f);
		});
	}
}
