/*
 * Checks that there are sixteen dyed hats and sixteen dyed goggles, and that using either from the
 * main hand puts it on the head. Only the goggles make GogglesItem.isWearingGoggles true for the
 * wearer.
 */
package com.rallarel.loconautics.content.conductorshat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class ConductorsGogglesTest {

    @Test
    void wornGogglesCountAsCreateGogglesAndHatsDoNot() {
        ServerLevel level = TestServer.level();
        // A new fake player with a random id, so its head slot starts empty.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "conductor"));
        // One of each for every dye colour.
        assertEquals(16, ConductorsGoggles.GOGGLES.size());
        assertEquals(16, ConductorsHats.HATS.size());

        // A right click with the hat puts it on; a hat is not goggles.
        ItemStack hat = new ItemStack(ConductorsHats.HATS.get(DyeColor.BLUE).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, hat);
        // Calling use directly, as a right click does, moves the held item into the head slot.
        hat.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof ConductorsHatItem);
        assertFalse(GogglesItem.isWearingGoggles(player));

        // The goggles swap in for the hat and count as Create's goggles (set up in common setup).
        ItemStack goggles = new ItemStack(ConductorsGoggles.GOGGLES.get(DyeColor.RED).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, goggles);
        // The head slot is read back as the red goggles afterwards, so the hat no longer occupies
        // it.
        goggles.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(DyeColor.RED, ((ConductorsGogglesItem) player.getItemBySlot(EquipmentSlot.HEAD).getItem()).getColor());
        assertTrue(GogglesItem.isWearingGoggles(player));
    }
}
