/*
 * Server instruction for a client to open the valve screen on one panel slot at a starting angle.
 * Apart from the slot range, nothing is checked before the screen opens.
 */
package com.rallarel.loconautics.network.packets.controls;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelvalve.ValveScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: opens the panel valve screen for slot {@code slot} of the panel at
 * {@code panelPos}, starting at {@code degrees}.
 */
public record ValveOpenPacket(BlockPos panelPos, int slot, float degrees) implements CustomPacketPayload {

	public static final Type<ValveOpenPacket> TYPE = new Type<>(LoconauticsConstants.id("valve_open"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ValveOpenPacket> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, ValveOpenPacket::panelPos,
			ByteBufCodecs.VAR_INT, ValveOpenPacket::slot,
			ByteBufCodecs.FLOAT, ValveOpenPacket::degrees,
			ValveOpenPacket::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ValveOpenPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Out-of-range slots are dropped, so a bad index never reaches PanelSlot.values() and
			// throws.
			if (packet.slot < 0 || packet.slot >= PanelSlot.values().length)
				return;
			// This runs queued on the client's main thread. The position and degrees pass through
			// exactly as received.
			ValveScreen.open(packet.panelPos, PanelSlot.values()[packet.slot], packet.degrees);
		});
	}
}
