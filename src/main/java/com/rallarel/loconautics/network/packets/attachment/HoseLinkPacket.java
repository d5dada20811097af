/*
 * Handles a client request to join two block positions with a steel cable made from a held hose.
 * The positions are encoded in order and read back by decodeLink. The handler runs on the main
 * thread and requires both positions to be loaded and at least one of them to be within
 * interaction reach. It then lets the first HoseItem found in the player's hands create the cable.
 */
package com.rallarel.loconautics.network.packets.attachment;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.hose.HoseItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server. Asks the server to create a steel cable between two chosen points, using the hose
 * held in the player's hand.
 *
 * <p>The first hose found in either hand performs the link; outside creative one item is consumed when the
 * link is created.</p>
 */
public record HoseLinkPacket(BlockPos first, BlockPos second) implements CustomPacketPayload {

    public static final Type<HoseLinkPacket> TYPE = new Type<>(LoconauticsConstants.id("hose_link"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HoseLinkPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeBlockPos(pkt.first());
            buf.writeBlockPos(pkt.second());
        },
        HoseLinkPacket::decodeLink
    );

    private static HoseLinkPacket decodeLink(RegistryFriendlyByteBuf buf) {
        return new HoseLinkPacket(buf.readBlockPos(), buf.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HoseLinkPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel level)) return;
            // Both ends must be in loaded chunks; an unloaded endpoint ends the request without
            // feedback.
            if (!level.isLoaded(pkt.first()) || !level.isLoaded(pkt.second())) return;
            // The request goes ahead if either position is within reach, with one block of extra
            // margin, and stops only when both are too far.
            if (!player.canInteractWithBlock(pkt.first(), 1.0) && !player.canInteractWithBlock(pkt.second(), 1.0)) return;

            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                if (stack.getItem() instanceof HoseItem hoseItem) {
                    // An item is consumed only when createSteelCable returns true, and creative
                    // players never lose one.
                    if (hoseItem.createSteelCable(level, pkt.first(), pkt.second()) && !player.isCreative()) {
                        stack.shrink(1);
                    }
                    // Returning here means only the first hose found is tried, even when
                    // createSteelCable failed and the other hand holds another hose.
                    return;
                }
            }
        });
    }
}
