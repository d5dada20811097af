/*
 * Drives a fluid hatch through placement, hand toggling and wrenching in the shared test level,
 * checking facing, hinge side and open state after each step. Placement and hand use go through
 * the fake player's gameMode.useItemOn like real clicks, while the wrench step calls onWrenched
 * directly. The stored hinge is only read through FluidHatchBlock.hingeSide together with the
 * facing.
 */
package com.rallarel.loconautics.content.hatch;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class FluidHatchBlockTest {

    @Test
    void hatchHingesWhereAimedOpensByHandAndKeepsItsHingeWhenWrenched() {
        ServerLevel level = TestServer.level();
        FakePlayer player = fakePlayer("hatch");
        BlockPos floor = new BlockPos(2030, 63, 0);
        BlockPos pos = floor.above();
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());

        // Placed on a floor near its north edge: faces down, lid hinged on the north side.
        ItemStack stack = new ItemStack(LoconauticsRegistries.FLUID_HATCH_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The click lands on the floor's top face at z 0.1, only 0.1 in from the block's north
        // edge at z 0 rather than 0.9 from the south edge, which is why the hinge should come out
        // north.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(2030.5, 64.0, 0.1), Direction.UP, floor, false));
        BlockState state = level.getBlockState(pos);
        // The state's text is the failure message, so a wrong block shows what was placed instead.
        assertTrue(state.getBlock() instanceof FluidHatchBlock, state.toString());
        assertEquals(Direction.DOWN, state.getValue(FluidHatchBlock.FACING));
        // LID_HINGE is not a world direction on its own; hingeSide turns it into one for the given
        // facing.
        assertEquals(Direction.NORTH, FluidHatchBlock.hingeSide(Direction.DOWN, state.getValue(FluidHatchBlock.LID_HINGE)));
        assertFalse(state.getValue(FluidHatchBlock.OPEN));

        // An empty hand opens, then closes the lid.
        ItemStack empty = ItemStack.EMPTY;
        player.setItemInHand(InteractionHand.MAIN_HAND, empty);
        // One hit on the hatch's top face at its centre serves both hand clicks and the wrench.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        player.gameMode.useItemOn(player, level, empty, InteractionHand.MAIN_HAND, hit);
        assertTrue(level.getBlockState(pos).getValue(FluidHatchBlock.OPEN));
        // A second identical empty-hand click toggles the lid back closed.
        player.gameMode.useItemOn(player, level, empty, InteractionHand.MAIN_HAND, hit);
        assertFalse(level.getBlockState(pos).getValue(FluidHatchBlock.OPEN));

        // Wrenching the top face turns the hinge a quarter about the vertical.
        BlockState now = level.getBlockState(pos);
        ((FluidHatchBlock) now.getBlock()).onWrenched(now, new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        BlockState turned = level.getBlockState(pos);
        assertEquals(Direction.DOWN, turned.getValue(FluidHatchBlock.FACING));
        // NORTH.getClockWise() is EAST: the hinge turns one quarter about the vertical while
        // FACING stays DOWN.
        assertEquals(Direction.NORTH.getClockWise(), FluidHatchBlock.hingeSide(Direction.DOWN, turned.getValue(FluidHatchBlock.LID_HINGE)));

        // The hatch is removed before the floor it was placed on.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(floor, Blocks.AIR.defaultBlockState());
    }
}
