/*
 * Sends the server's boiler contribution stats to clients as one map from id to stats. The codec
 * is written by hand, and write and read must walk the fields in the same order. On receipt,
 * handle queues the decoded map onto the main thread, where BoilerContributions.replaceFromSync
 * swaps in the whole map.
 */
package com.rallarel.loconautics.network.packets.boiler;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.boiler.BoilerContributions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client snapshot mirroring {@link BoilerContributions}. */
public record BoilerContributionsSyncPacket(
		Map<ResourceLocation, BoilerContributions.Stats> stats) implements CustomPacketPayload {

	public static final Type<BoilerContributionsSyncPacket> TYPE =
			new Type<>(LoconauticsConstants.id("boiler_contributions_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BoilerContributionsSyncPacket> STREAM_CODEC =
			StreamCodec.of(BoilerContributionsSyncPacket::write, BoilerContributionsSyncPacket::read);

	private static void write(RegistryFriendlyByteBuf buf, BoilerContributionsSyncPacket packet) {
		// The entry count goes first so read knows how many entries to loop over. An empty map
		// writes just 0 and decodes to an empty map.
		buf.writeVarInt(packet.stats().size());
		packet.stats().forEach((id, s) -> {
			buf.writeResourceLocation(id);
			// Each entry is written as id, fireboxHeat, boilerCapacity, then waterCapacity. read
			// must consume them in exactly this order, or every later byte is misread.
			writeFloat(buf, s.fireboxHeat());
			writeFloat(buf, s.boilerCapacity());
			// Each nullable field gets a presence flag so null survives the trip. For example, a
			// null water capacity costs one false byte and no varint.
			buf.writeBoolean(s.waterCapacity() != null);
			if (s.waterCapacity() != null)
				buf.writeVarInt(s.waterCapacity());
		});
	}

	private static void writeFloat(RegistryFriendlyByteBuf buf, Float v) {
		buf.writeBoolean(v != null);
		if (v != null)
			buf.writeFloat(v);
	}

	private static Float readFloat(RegistryFriendlyByteBuf buf) {
		return buf.readBoolean() ? buf.readFloat() : null;
	}

	private static BoilerContributionsSyncPacket read(RegistryFriendlyByteBuf buf) {
		int size = buf.readVarInt();
		// A LinkedHashMap keeps the entries in the order they arrived on the wire.
		Map<ResourceLocation, BoilerContributions.Stats> out = new LinkedHashMap<>();
		for (int i = 0; i < size; i++) {
			ResourceLocation id = buf.readResourceLocation();
			Float f = readFloat(buf);
			Float cap = readFloat(buf);
			Integer w = buf.readBoolean() ? buf.readVarInt() : null;
			out.put(id, new BoilerContributions.Stats(f, cap, w));
		}
		return new BoilerContributionsSyncPacket(out);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BoilerContributionsSyncPacket packet, IPayloadContext context) {
		// The update is queued onto the main thread rather than done directly in the payload
		// handler.
		context.enqueueWork(() -> BoilerContributions.replaceFromSync(packet.stats()));
	}
}
