/*
 * Client request to configure a panel gauge with a slot, a metric, background, front, needle
 * colour and option values. On the main thread the server checks the slot range, finds a
 * GaugeBlockEntity at the position and checks the player's reach. It then passes everything to
 * configure, and dropping the request silently if any check fails.
 */
package com.rallarel.loconautics.network.packets.controls;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.rallarel.loconautics.network.PacketTargets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LocomotiveGaugeSelectPacket(BlockPos gaugePos, int slot, GaugeMetric metric, int background, int front,
										   int needleColor, int options) implements CustomPacketPayload {
	public static final Type<LocomotiveGaugeSelectPacket> TYPE =
			new Type<>(LoconauticsConstants.id("locomotive_gauge_select"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LocomotiveGaugeSelectPacket> STREAM_CODEC = StreamCodec.of(
			LocomotiveGaugeSelectPacket::write, LocomotiveGaugeSelectPacket::read);

	/**
	 * The field order here is the wire format, and read must decode in the same order.
	 */
	private static void write(RegistryFriendlyByteBuf buf, LocomotiveGaugeSelectPacket packet) {
		BlockPos.STREAM_CODEC.encode(buf, packet.gaugePos);
		buf.writeVarInt(packet.slot);
		GaugeMetric.STREAM_CODEC.encode(buf, packet.metric);
		buf.writeVarInt(packet.background);
		buf.writeVarInt(packet.front);
		buf.writeVarInt(packet.needleColor);
		buf.writeVarInt(packet.options);
	}

	private static LocomotiveGaugeSelectPacket read(RegistryFriendlyByteBuf buf) {
		// Java evaluates constructor arguments left to right, so these reads consume the buffer in
		// the order write produced it.
		return new LocomotiveGaugeSelectPacket(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(),
				GaugeMetric.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
				buf.readVarInt());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(LocomotiveGaugeSelectPacket packet, IPayloadContext context) {
		// Every check and the configure call run inside the queued task, on the main thread with
		// the rest of the world updates.
		context.enqueueWork(() -> {
			// Packets without a server player are ignored.
			if (!(context.player() instanceof ServerPlayer player))
				return;
			// This guard runs before indexing PanelSlot.values(), so an index of -1, or one equal
			// to the slot count, is dropped instead of throwing.
			if (packet.slot < 0 || packet.slot >= PanelSlot.values().length)
				return;
			GaugeBlockEntity gauge = PacketTargets.blockEntity(player.level(), packet.gaugePos, GaugeBlockEntity.class);
			// The request is dropped when no gauge is found at the position or
			// PacketTargets.withinReach rejects the player.
			if (gauge == null || !PacketTargets.withinReach(player, gauge))
				return;
			// The slot index becomes its PanelSlot constant. The remaining fields pass to
			// configure as sent.
			gauge.configure(PanelSlot.values()[packet.slot], packet.metric, packet.background, packet.front, packet.needleColor,
					packet.options);
		});
	}
}
