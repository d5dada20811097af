/*
 * Lets a client ask the server to recolour the Conductor's Hat or Goggles held in one hand. The
 * hand travels as a VarInt ordinal and the colour as a VarInt id, which the server turns into a
 * DyeColor. handle rejects senders that are not server players. On the main thread it checks for
 * goggles first and hats second. For each kind it looks the colour up in that kind's colour map
 * and replaces the stack, keeping its count, only when an entry exists and the colour differs. Any
 * other held item is left as it is.
 */
package com.rallarel.loconautics.network.packets.variantpicker;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.conductorshat.ConductorsGoggles;
import com.rallarel.loconautics.content.conductorshat.ConductorsGogglesItem;
import com.rallarel.loconautics.content.conductorshat.ConductorsHatItem;
import com.rallarel.loconautics.content.conductorshat.ConductorsHats;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Client→server: replace the held Conductor's Hat (or Goggles) with the Hat (or Goggles) whose {@link DyeColor}
 * has the supplied id. Server-side-authoritative.
 *
 * <p>The server re-checks the held ItemStack's actual {@link ConductorsHatItem} / {@link ConductorsGogglesItem}
 * and only swaps within the same kind, so goggles stay goggles and hats stay hats.
 */
public record HatColorApplyPacket(InteractionHand hand, int colorId) implements CustomPacketPayload {

    public static final Type<HatColorApplyPacket> TYPE = new Type<>(LoconauticsConstants.id("hat_color_apply"));

    /**
     * Uses the same ordinal mapping as the block variant packet: the VarInt is an index into
     * InteractionHand.values().
     */
    private static final StreamCodec<ByteBuf, InteractionHand> HAND_CODEC = ByteBufCodecs.VAR_INT
            .map(i -> InteractionHand.values()[i], Enum::ordinal);

    public static final StreamCodec<RegistryFriendlyByteBuf, HatColorApplyPacket> STREAM_CODEC = StreamCodec
            .composite(HAND_CODEC, HatColorApplyPacket::hand, ByteBufCodecs.VAR_INT, HatColorApplyPacket::colorId,
                    HatColorApplyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HatColorApplyPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player))
            return;

        context.enqueueWork(() -> {
            ItemStack held = player.getItemInHand(packet.hand());
            DyeColor chosen = DyeColor.byId(packet.colorId());

            // Every path in the goggles branch returns, so a goggles item never reaches the hat
            // check below.
            if (held.getItem() instanceof ConductorsGogglesItem currentGoggles) {
                DeferredHolder<Item, ConductorsGogglesItem> goggles = ConductorsGoggles.GOGGLES.get(chosen);
                // Picking the colour already worn ends the handler, and so does a colour that has
                // no goggles entry in GOGGLES.
                if (chosen == currentGoggles.getColor() || goggles == null)
                    return;
                player.setItemInHand(packet.hand(), new ItemStack(goggles.get(), held.getCount()));
                return;
            }

            if (held.getItem() instanceof ConductorsHatItem current) {
                // The hat branch checks the current colour before the map lookup, while the
                // goggles branch does both in one condition; either way an unchanged or unmapped
                // colour leaves the stack as it is.
                if (chosen == current.getColor())
                    return;
                DeferredHolder<Item, ConductorsHatItem> hat = ConductorsHats.HATS.get(chosen);
                if (hat == null)
                    return;
                // Only the item and the count are kept; the new stack starts without any other
                // data the old one carried.
                player.setItemInHand(packet.hand(), new ItemStack(hat.get(), held.getCount()));
            }
        });
    }
}
