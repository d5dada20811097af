/*
 * Lets a client flip its main-hand stack between a railway casing and a bogey item, with the
 * boolean giving the direction. The server looks at the held item only when the queued work runs.
 * It swaps only if that item matches the requested direction, so any other request changes
 * nothing.
 */
package com.rallarel.loconautics.network.packets.casingpicker;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.casingpicker.BogeyChoice;
import com.rallarel.loconautics.content.casingpicker.BogeyItem;
import com.simibubi.create.AllBlocks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Swaps the main-hand item between a railway casing and a bogey item. The server validates the
 * held item (must still be a casing or a bogey item) and replaces it in-hand, keeping the count.
 */
public record CasingSwapPacket(boolean toBogey) implements CustomPacketPayload {
	public static final Type<CasingSwapPacket> TYPE = new Type<>(LoconauticsConstants.id("casing_swap"));
	public static final StreamCodec<ByteBuf, CasingSwapPacket> STREAM_CODEC =
			ByteBufCodecs.BOOL.map(CasingSwapPacket::new, CasingSwapPacket::toBogey);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(CasingSwapPacket packet, IPayloadContext context) {
		// The packet is ignored unless the sender is a server player. This is checked before
		// anything is queued.
		if (!(context.player() instanceof ServerPlayer player))
			return;
		context.enqueueWork(() -> {
			// The stack is read inside the queued task, so the check sees what is held when the
			// swap applies.
			ItemStack held = player.getMainHandItem();
			if (packet.toBogey && AllBlocks.RAILWAY_CASING.isIn(held)) {
				// The count carries over, so 16 casings become 16 bogey items built from
				// BogeyChoice.of for this player's UUID.
				player.setItemInHand(InteractionHand.MAIN_HAND,
						BogeyItem.of(BogeyChoice.of(player.getUUID()), held.getCount()));
			} else if (!packet.toBogey && held.getItem() instanceof BogeyItem) {
				player.setItemInHand(InteractionHand.MAIN_HAND,
						AllBlocks.RAILWAY_CASING.asStack(held.getCount()));
			}
		});
	}
}
