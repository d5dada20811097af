/*
 * Covers the controller's frequency menu from both sides. The first test opens it with a sneaking
 * empty-hand click and checks that its eight ghost slots mirror the block entity's pairs. It then
 * shift-clicks an item in, presses autofill off a train, and confirms the edits reach the block
 * entity only when the menu is removed. The second test builds a sub-level car holding a
 * controller and a transmission and registers it as a train. It checks that autofill copies the
 * transmission's speed and direction pairs into the ghost slots while leaving the steering rows
 * alone. Player subclasses record chat messages so the tests can read the translation keys the
 * menu sent.
 */
package com.rallarel.loconautics.content.analogcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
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
        // Overriding displayClientMessage captures what the menu tells the player, since a fake
        // player has no client to show it.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "driver")) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                said.add(message);
            }
        };
        BlockPos pos = new BlockPos(2060, 64, 0);
        level.setBlockAndUpdate(pos, AnalogControllerBlocks.CONTROLLERS.get(DyeColor.BLUE).get().defaultBlockState());
        AnalogControllerBlockEntity controller = (AnalogControllerBlockEntity) level.getBlockEntity(pos);
        // Only the forward pair's first item is set, so slot 0 holds coal and slot 1 is the first
        // empty ghost slot.
        controller.setFrequency(new ItemStack(Items.COAL), ItemStack.EMPTY);

        player.setShiftKeyDown(true);
        // Sneaking with an empty hand opens this menu; the driving test's plain click takes the
        // controls instead.
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        AnalogControllerMenu menu = assertInstance(player.containerMenu);
        assertTrue(menu.ghostInventory.getStackInSlot(0).is(Items.COAL));
        // Eight slots hold four pairs: as these tests show, 0-1 are forward, 2-3 back and 6-7 the
        // right steering pair.
        assertEquals(8, menu.ghostInventory.getSlots());

        // Shift-clicking hotbar redstone copies one into the first empty ghost slot, the forward
        // pair's second; the player keeps the stack.
        player.getInventory().setItem(0, new ItemStack(Items.REDSTONE, 5));
        // The player keeps all 5 because a ghost slot takes a copy, which the checks after closing
        // show has count 1.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(5, player.getInventory().getItem(0).getCount());

        // Autofill needs a train: off one the player is told so and nothing changes.
        assertTrue(menu.clickMenuButton(player, AnalogControllerMenu.AUTOFILL_BUTTON));
        assertEquals("gui.loconautics.analog_controller.autofill.not_train",
                ((TranslatableContents) said.get(said.size() - 1).getContents()).getKey());
        assertTrue(menu.ghostInventory.getStackInSlot(0).is(Items.COAL));

        // Closing the menu writes the ghost slots to the block entity, which the three checks
        // below read.
        menu.removed(player);
        assertTrue(controller.getFrequencySecond().is(Items.REDSTONE));
        // Count 1 even though the player held 5.
        assertEquals(1, controller.getFrequencySecond().getCount());
        assertTrue(controller.getFrequencyFirst().is(Items.COAL));

        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    @Test
    void autofillOnATrainCopiesTheTransmissionsPairs() {
        ServerLevel level = TestServer.level();
        List<Component> said = new ArrayList<>();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "fireman")) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                said.add(message);
            }
        };
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel sub = container.allocateNewSubLevel(new Pose3d());
        BlockPos center = sub.getPlot().getCenterBlock();
        // The controller goes at the plot's local origin and the transmission two blocks along x.
        // Through the main level they sit at center and center + (2, 0, 0), which is how their
        // entities are fetched.
        sub.getPlot().getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO,
                AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState(), 3);
        sub.getPlot().getEmbeddedLevelAccessor().setBlock(new BlockPos(2, 0, 0),
                LoconauticsRegistries.TRANSMISSION.get().defaultBlockState(), 3);
        TransmissionBlockEntity gearbox = (TransmissionBlockEntity) level.getBlockEntity(center.offset(2, 0, 0));
        gearbox.setSpeedFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.IRON_INGOT));
        // An empty first item with lapis second, so the copy must keep slot positions rather than
        // pack items together.
        gearbox.setDirectionFrequency(ItemStack.EMPTY, new ItemStack(Items.LAPIS_LAZULI));
        SableTrain train = new SableTrain(UUID.randomUUID(), level, new SableTrain.Car(sub.getUniqueId(), null, List.of(), null, null), false);
        // Registered so the controller's sub-level counts as a train for autofill; it is
        // unregistered in finally.
        SableTrainRegistry.register(train);
        try {
            AnalogControllerBlockEntity controller = (AnalogControllerBlockEntity) level.getBlockEntity(center);
            // A steering pair set before autofill, to show that autofill keeps it.
            controller.setRightFrequency(new ItemStack(Items.EMERALD), ItemStack.EMPTY);
            player.openMenu(controller);
            AnalogControllerMenu menu = assertInstance(player.containerMenu);
            // Opened straight from the block entity, since only autofill is under test here.
            assertTrue(menu.clickMenuButton(player, AnalogControllerMenu.AUTOFILL_BUTTON));
            TranslatableContents done = (TranslatableContents) said.get(said.size() - 1).getContents();
            assertEquals("gui.loconautics.analog_controller.autofill.done", done.getKey());
            // The first message argument is 2, matching the two pairs the transmission supplies:
            // speed and direction.
            assertEquals(2, done.getArgs()[0]);
            assertTrue(menu.ghostInventory.getStackInSlot(0).is(Items.GOLD_INGOT));
            assertTrue(menu.ghostInventory.getStackInSlot(1).is(Items.IRON_INGOT));
            // Slot 2 stays empty because the transmission's direction pair has an empty first
            // item.
            assertTrue(menu.ghostInventory.getStackInSlot(2).isEmpty());
            assertTrue(menu.ghostInventory.getStackInSlot(3).is(Items.LAPIS_LAZULI));
            // No axle or boiler bogey on the car: the steer rows keep what they had.
            assertTrue(menu.ghostInventory.getStackInSlot(6).is(Items.EMERALD));
        } finally {
            // Both clean-ups run even when an assertion fails, so neither the train nor the car
            // remains for other tests.
            SableTrainRegistry.remove(train.id());
            container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }

    /**
     * Asserts the type with the actual object as the message before casting, so a failure names
     * the menu that was open instead of throwing a ClassCastException.
     */
    private static AnalogControllerMenu assertInstance(Object menu) {
        assertTrue(menu instanceof AnalogControllerMenu, String.valueOf(menu));
        return (AnalogControllerMenu) menu;
    }
}
