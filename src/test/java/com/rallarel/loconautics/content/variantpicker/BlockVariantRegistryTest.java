/*
 * Covers the variant picker. Block families loaded from data are looked up through
 * BlockVariantRegistry and reach clients through a sync packet that must survive encoding
 * unchanged. Apply packets are delivered for a fake player as if the client had sent them, and
 * they act on the stack in the named hand. A block pick must stay within the held block's family.
 * A hat colour pick must keep the held item's own kind, a hat or goggles.
 */
package com.rallarel.loconautics.content.variantpicker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.buffer.BufferBlocks;
import com.rallarel.loconautics.content.conductorshat.ConductorsGoggles;
import com.rallarel.loconautics.content.conductorshat.ConductorsHats;
import com.rallarel.loconautics.content.dashboard.DashboardBlocks;
import com.rallarel.loconautics.content.variantpicker.data.VariantFamilyLoader;
import com.rallarel.loconautics.network.packets.variantpicker.BlockVariantApplyPacket;
import com.rallarel.loconautics.network.packets.variantpicker.HatColorApplyPacket;
import com.rallarel.loconautics.network.packets.variantpicker.VariantFamilySyncPacket;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class BlockVariantRegistryTest {

    @Test
    void loadedFamiliesLetAPlayerSwapAHeldBlockWithinItsFamilyOnly() {
        FakePlayer player = new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), "picker"));
        // The data pack's buffer family: every colour sits at its dye's index.
        BlockVariantRegistry.Location red = BlockVariantRegistry.locate(BufferBlocks.BUFFERS.get(DyeColor.RED).get());
        // The test treats a null location as the block not belonging to any family.
        assertNotNull(red);
        assertEquals(BufferBlocks.BUFFERS.get(DyeColor.BLUE).get(),
                BlockVariantRegistry.family(red.family()).get(red.type()).at(12));
        // The buffer family offers a colour choice, which the picker's colour path needs.
        assertTrue(BlockVariantRegistry.hasColorChoice(red.family()));

        // The families reach clients unchanged.
        VariantFamilySyncPacket sync = new VariantFamilySyncPacket(VariantFamilyLoader.loaded());
        // The round-tripped copy must equal the original, so any field the codec drops or changes
        // fails this check.
        assertEquals(sync, NetworkRegistry.roundTrip(false, sync));

        // A picked variant replaces the held stack, count kept; another family's block is refused.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(BufferBlocks.BUFFER_ITEMS.get(DyeColor.RED).get(), 7));
        // The packet names its target by block registry key, and the handler replaces the held
        // stack with that block's item.
        NetworkRegistry.deliver(true, new BlockVariantApplyPacket(InteractionHand.OFF_HAND,
                BuiltInRegistries.BLOCK.getKey(BufferBlocks.BUFFERS.get(DyeColor.BLUE).get())), player);
        ItemStack held = player.getItemInHand(InteractionHand.OFF_HAND);
        assertTrue(held.is(BufferBlocks.BUFFER_ITEMS.get(DyeColor.BLUE).get()));
        assertEquals(7, held.getCount());
        // A red dashboard belongs to another family, so the handler refuses it and the hand keeps
        // the blue buffer rather than being emptied or changed.
        NetworkRegistry.deliver(true, new BlockVariantApplyPacket(InteractionHand.OFF_HAND,
                BuiltInRegistries.BLOCK.getKey(DashboardBlocks.DASHBOARDS.get(DyeColor.RED).get())), player);
        assertTrue(player.getItemInHand(InteractionHand.OFF_HAND).is(BufferBlocks.BUFFER_ITEMS.get(DyeColor.BLUE).get()));
    }

    @Test
    void hatColourPickKeepsHatsHatsAndGogglesGoggles() {
        FakePlayer player = new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), "hatter"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ConductorsHats.HATS.get(DyeColor.RED).get()));
        // The packet carries only the dye id; the handler picks the held item's colour from its
        // own set.
        NetworkRegistry.deliver(true, new HatColorApplyPacket(InteractionHand.MAIN_HAND, DyeColor.LIME.getId()), player);
        assertTrue(player.getMainHandItem().is(ConductorsHats.HATS.get(DyeColor.LIME).get()));

        // Red goggles picked pink must come out as pink goggles, not as a pink hat.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ConductorsGoggles.GOGGLES.get(DyeColor.RED).get()));
        NetworkRegistry.deliver(true, new HatColorApplyPacket(InteractionHand.MAIN_HAND, DyeColor.PINK.getId()), player);
        assertTrue(player.getMainHandItem().is(ConductorsGoggles.GOGGLES.get(DyeColor.PINK).get()));
    }
}
