/*
 * Client request to set a lever part on a panel to a power level. The server runs the shared
 * PanelPartEdit checks on slot, reach and part type before the lambda applies the change.
 */
package com.rallarel.loconautics.network.packets.controls;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: move a lever part to a discrete power level. */
public record LeverSetPacket(BlockPos panelPos, int slot, int power) implements CustomPacketPayload {

	public static final Type<LeverSetPacket> TYPE = new Type<>(LoconauticsConstants.id("lever_set"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LeverSetPacket> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, LeverSetPacket::panelPos,
			ByteBufCodecs.VAR_INT, LeverSetPacket::slot,
			ByteBufCodecs.VAR_INT, LeverSetPacket::power,
			LeverSetPacket::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(LeverSetPacket packet, IPayloadContext context) {
		PanelPartEdit.run(context, packet.panelPos(), packet.slot(), LeverPart.class, (player, panel, slot, lever) -> {
			// The client's value is clamped by LeverPart.clamp. If it equals the current power,
			// nothing is replaced and no sound plays.
			int power = LeverPart.clamp(packet.power());
			if (power == lever.power())
				return;
			// Parts are replaced whole: the new LeverPart copies every field but power. The click
			// pitch that follows is 0.9 + power/15 × 0.6, so power 0 gives 0.9 and power 15 gives
			// 1.5. A null player in playSound sends the sound to nearby players, including the
			// sender.
			panel.replacePart(slot, new LeverPart(power, lever.link(), lever.body(), lever.knobColor(), lever.style(), lever.options()));
			// Click pitch rises with the new power level.
			player.level().playSound(null, packet.panelPos(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
					0.25f, 0.9f + (power / 15f) * 0.6f);
		});
	}
}
