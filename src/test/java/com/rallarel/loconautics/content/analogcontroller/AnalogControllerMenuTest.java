package com.rallarel.loconautics.content.analogcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class AnalogControllerMenuTest {

    @Test
    void sneakClickOpensFourRowsThatSaveOnCloseAndAutofillRefusesOffATrain() {
        ServerLevel level = TestServer.level();
        List<Component> said = new ArrayList<>();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "driver")) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                said.add(message);
            }
        };
        BlockPos pos = new BlockPos(2060, 64, 0);
        level.setBlockAndUpdate(pos, AnalogControllerBlocks.CONTROLLERS.get(DyeColor.BLUE).get().defaultBlockState());
        AnalogControllerBlockEntity controller = (AnalogControllerBlockEntity) level.getBlockEntity(pos);
        controller.setFrequency(new ItemStack(Items.COAL), ItemStack.EMPTY);

        player.setShiftKeyDown(true);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        AnalogControllerMenu menu = assertInstance(player.containerMenu);
        assertTrue(menu.ghostInventory.getStackInSlot(0).is(Items.COAL));
        assertEquals(8, menu.ghostInventory.getSlots());

        // Shift-clicking hotbar redstone copies one into the first empty ghost slot, the forward
        // pair's second; the player keeps the stack.
        player.getInventory().setItem(0, new ItemStack(Items.REDSTONE, 5));
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(5, player.getInventory().getItem(0).getCount());

        // Autofill needs a train: off one the player is told so and nothing changes.
        assertTrue(menu.clickMenuButton(player, AnalogControllerMenu.AUTOFILL_BUTTON));
        assertEquals("gui.loconautics.analog_controller.autofill.not_train",
                ((TranslatableContents) said.get(said.size() - 1).getContents()).getKey());
        assertTrue(menu.ghostInventory.getStackInSlot(0).is(Items.COAL));

        menu.removed(player);
        assertTrue(controller.getFrequencySecond().is(Items.REDSTONE));
        assertEquals(1, controller.getFrequencySecond().getCount());
        assertTrue(controller.getFrequencyFirst().is(Items.COAL));

        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    private static AnalogControllerMenu assertInstance(Object menu) {
        assertTrue(menu instanceof AnalogControllerMenu, String.valueOf(menu));
        return (AnalogControllerMenu) menu;
    }
}
