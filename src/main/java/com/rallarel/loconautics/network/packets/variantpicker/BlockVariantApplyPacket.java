/*
 * Lets a client ask the server to swap the block item in one hand for another variant of the same
 * family. The hand travels as a VarInt ordinal and the block as a registry id. handle rejects
 * senders that are not server players at once. On the main thread it then checks that the hand
 * holds something, that the held block and the requested block are both known variants in the same
 * family, and that the result is a real, different item. It then puts a new stack of the chosen
 * item, with the same count, in that hand.
 */
package com.rallarel.loconautics.network.packets.variantpicker;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.variantpicker.BlockVariantRegistry;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client→server: apply a variant block to the given hand's item. The server looks up the claimed {@link Block}
 * and verifies that both it and the held block are registered in {@link BlockVariantRegistry} in the same
 * family, then rewrites the held ItemStack in the requested hand.
 */
public record BlockVariantApplyPacket(InteractionHand hand, ResourceLocation blockId)
        implements CustomPacketPayload {

    public static final Type<BlockVariantApplyPacket> TYPE = new Type<>(LoconauticsConstants.id("block_variant_apply"));

    /**
     * The hand is encoded as its enum ordinal and decoded by indexing InteractionHand.values(), so
     * both ends rely on the same declaration order of the enum.
     */
    private static final StreamCodec<ByteBuf, InteractionHand> HAND_CODEC = ByteBufCodecs.VAR_INT
            .map(i -> InteractionHand.values()[i], Enum::ordinal);

    public static final StreamCodec<RegistryFriendlyByteBuf, BlockVariantApplyPacket> STREAM_CODEC = StreamCodec
            .composite(HAND_CODEC, BlockVariantApplyPacket::hand, ResourceLocation.STREAM_CODEC,
                    BlockVariantApplyPacket::blockId, BlockVariantApplyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BlockVariantApplyPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player))
            return;

        context.enqueueWork(() -> {
            ItemStack held = player.getItemInHand(packet.hand());
            if (held.isEmpty())
                return;

            // Block.byItem gives the block that the held item places, and isKnownVariant then
            // refuses any item the registry does not list.
            Block current = Block.byItem(held.getItem());
            if (!BlockVariantRegistry.isKnownVariant(current))
                return;

            // An id that names no registered block becomes null here rather than a default block,
            // and the request is refused.
            Block chosen = BuiltInRegistries.BLOCK.getOptional(packet.blockId()).orElse(null);
            if (chosen == null || !BlockVariantRegistry.isKnownVariant(chosen))
                return;

            // Families are compared by reference, so two variants match only when locate returns
            // the very same family object for both.
            if (BlockVariantRegistry.locate(current).family() != BlockVariantRegistry.locate(chosen)
                    .family())
                return;

            Item chosenItem = chosen.asItem();
            // AIR rules out a chosen block with no item form, and an equal item means the swap
            // would change nothing.
            if (chosenItem == Items.AIR || chosenItem == held.getItem())
                return;

            // Only the item and the count carry over; the new stack starts without any other data
            // the held stack had.
            ItemStack replaced = new ItemStack(chosenItem, held.getCount());
            player.setItemInHand(packet.hand(), replaced);
        });
    }
}
