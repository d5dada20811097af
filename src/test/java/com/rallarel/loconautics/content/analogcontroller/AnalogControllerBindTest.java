/*
 * Checks that a controller item can carry frequency pairs from a transmission into a placed
 * controller. A transmission is given speed and direction pairs. A fake player sneak-uses the red
 * controller item on it, then places the same stack on a stone floor three blocks away. The placed
 * controller must hold the speed pair as its forward pair and the direction pair as its back pair,
 * with the left pair still empty.
 */
package com.rallarel.loconautics.content.analogcontroller;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class AnalogControllerBindTest {

    @Test
    void aControllerBoundFromATransmissionHoldsItsPairsOncePlaced() {
        ServerLevel level = TestServer.level();
        BlockPos gearboxPos = new BlockPos(2160, 64, 0);
        // Three blocks along x from the transmission; the controller ends up on floor.above().
        BlockPos floor = new BlockPos(2163, 63, 0);
        level.setBlockAndUpdate(gearboxPos, LoconauticsRegistries.TRANSMISSION.get().defaultBlockState());
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        TransmissionBlockEntity gearbox = (TransmissionBlockEntity) level.getBlockEntity(gearboxPos);
        // Four different items make every position checkable, so a swapped first and second item
        // would fail the matches below.
        gearbox.setSpeedFrequency(new ItemStack(Items.COAL), new ItemStack(Items.QUARTZ));
        gearbox.setDirectionFrequency(new ItemStack(Items.EMERALD), new ItemStack(Items.GOLD_INGOT));
        FakePlayer player = fakePlayer("binder");
        try {
            // A sneaking click with the controller item copies the transmission's pairs onto it.
            ItemStack item = new ItemStack(AnalogControllerBlocks.CONTROLLER_ITEMS.get(DyeColor.RED).get());
            player.setShiftKeyDown(true);
            useOn(player, item, gearboxPos);
            // Shift is cleared so the second use is an ordinary click on the floor's top face with
            // the same, now bound, stack.
            player.setShiftKeyDown(false);
            useOnFace(player, item, floor, Direction.UP);

            AnalogControllerBlockEntity controller = (AnalogControllerBlockEntity) level.getBlockEntity(floor.above());
            // ItemStack.matches compares item, count and components, not just the item type.
            assertTrue(ItemStack.matches(gearbox.getSpeedFreqFirst(), controller.getFrequencyFirst()));
            assertTrue(ItemStack.matches(gearbox.getSpeedFreqSecond(), controller.getFrequencySecond()));
            // The transmission's direction pair becomes the controller's back pair.
            assertTrue(ItemStack.matches(gearbox.getDirFreqFirst(), controller.getFrequencyBackFirst()));
            assertTrue(ItemStack.matches(gearbox.getDirFreqSecond(), controller.getFrequencyBackSecond()));
            assertTrue(controller.getFrequencyLeftFirst().isEmpty(), "the transmission has no steering pairs to give");
        } finally {
            // In finally, so the placed blocks leave the shared level even when an assertion
            // fails.
            clearBlocks(gearboxPos.below(), floor.above());
        }
    }
}
