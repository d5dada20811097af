/*
 * Tests the frequency copy flow between an analog controller and a bearing axle item. A
 * sneak-click copies the controller's left and right frequency pairs onto the stack, and a later
 * click does not overwrite that first copy. Placing the bound stack restores the pairs into the
 * new block entity, and a sneak-use in the air clears the binding. Clicks are sent by posting
 * NeoForge interaction events on the global bus with a fake player, so the mod's handlers run as
 * in play, while placement goes through the player's gameMode. The steps share one stack instance,
 * so their order matters.
 */
package com.rallarel.loconautics.content.frequency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class FrequencyCopyInteractionTest {

    @Test
    void sneakClickCopiesControllerSteerPairsIntoAnAxleThatRestoresThemWhenPlaced() {
        ServerLevel level = TestServer.level();
        // A random UUID gives each run its own fake player; sneaking is set before the first click
        // because the copy path tested here is the sneak-click one.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "freq"));
        player.setShiftKeyDown(true);
        BlockPos controller = new BlockPos(2050, 64, 0);
        // A real controller block is needed so its block entity exists to hold the frequencies.
        level.setBlockAndUpdate(controller, AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState());
        AnalogControllerBlockEntity analog = (AnalogControllerBlockEntity) level.getBlockEntity(controller);
        // Left pair: coal then redstone. Right pair: emerald with an empty second slot, so only
        // the right first slot is checked later.
        analog.setLeftFrequency(new ItemStack(Items.COAL), new ItemStack(Items.REDSTONE));
        analog.setRightFrequency(new ItemStack(Items.EMERALD), ItemStack.EMPTY);

        ItemStack axle = new ItemStack(LoconauticsRegistries.BEARING_AXLE_ITEM.get());
        // A cancelled event means the handler consumed the click, so no normal block use follows
        // it.
        assertTrue(click(player, axle, controller).isCanceled());
        // The glint flag is how the stack shows it is bound.
        assertTrue(FrequencyBindUtil.hasGlint(axle));

        // A controller with other frequencies does not overwrite the locked stack.
        analog.setLeftFrequency(new ItemStack(Items.QUARTZ), ItemStack.EMPTY);
        // The result is ignored; only the stack's stored frequencies matter here.
        click(player, axle, controller);
        // read returns the pair for the named side, and index 0 is its first slot; it is still
        // coal rather than the controller's new quartz.
        assertTrue(FrequencyBindUtil.read(axle, level.registryAccess(), "Left")[0].is(Items.COAL));

        // Placing the bound axle restores both sides.
        player.setShiftKeyDown(false);
        BlockPos floor = new BlockPos(2052, 63, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // A copy goes into the hand because placement by a non-creative player shrinks the held
        // stack, and the original bound axle is still needed for the clearing step.
        player.setItemInHand(InteractionHand.MAIN_HAND, axle.copy());
        // The hit is on the floor's top face, so the axle lands at floor.above().
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(2052.5, 64, 0.5), Direction.UP, floor, false));
        BearingAxleBlockEntity placed = (BearingAxleBlockEntity) level.getBlockEntity(floor.above());
        assertTrue(placed.getLeftFreqFirst().is(Items.COAL));
        assertTrue(placed.getLeftFreqSecond().is(Items.REDSTONE));
        assertTrue(placed.getRightFreqFirst().is(Items.EMERALD));

        // Sneak-using the bound item in the air clears it.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, axle);
        // RightClickItem is the in-air use, with no block targeted.
        PlayerInteractEvent.RightClickItem air = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        assertTrue(air.isCanceled());
        assertFalse(FrequencyBindUtil.isBound(axle));
        assertFalse(FrequencyBindUtil.hasGlint(axle));

        // Returns the three touched positions to air so the shared level is empty for other tests.
        for (BlockPos pos : new BlockPos[] {controller, floor.above(), floor}) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Puts the given stack itself in the main hand and posts a block right-click on the top face
     * at the block's centre. Whatever the handler writes onto the held stack can then be read back
     * through the caller's reference. The event is returned so the caller can check whether it was
     * cancelled.
     */
    private static PlayerInteractEvent.RightClickBlock click(FakePlayer player, ItemStack held, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
