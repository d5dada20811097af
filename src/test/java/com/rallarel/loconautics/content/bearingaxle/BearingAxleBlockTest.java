/*
 * Checks how a placed bearing axle reads its surroundings. Its facing comes from the placing
 * player's look. Redstone on its two sides gives a steer input of -1, 0 or 1, and redstone above
 * gives a gear unless a controller occupies that block. An empty-handed use opens a menu bound to
 * this same entity. The axle is placed by a fake player on a stone floor, and the loop at the end
 * clears every block still set.
 */
package com.rallarel.loconautics.content.bearingaxle;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class BearingAxleBlockTest {

    @Test
    void sideRedstoneSteersTheBlockAboveGearsAndEmptyHandsOpenTheMenu() {
        ServerLevel level = TestServer.level();
        FakePlayer player = fakePlayer("axle");
        player.moveTo(2070.5, 64, -3.5, 0, 0); // looking south: the axle faces north, front south
        BlockPos floor = new BlockPos(2070, 63, 0);
        BlockPos pos = floor.above();
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        useOnFace(player, new ItemStack(LoconauticsRegistries.BEARING_AXLE_ITEM.get()), floor, Direction.UP);
        // The axle faces north while the player looks south, toward it.
        assertEquals(Direction.NORTH, level.getBlockState(pos).getValue(BearingAxleBlock.HORIZONTAL_FACING));
        BearingAxleBlockEntity axle = (BearingAxleBlockEntity) level.getBlockEntity(pos);

        // West is the plus face here: power there steers right, power on both sides cancels.
        level.setBlockAndUpdate(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // Only the west side is powered, giving +1.
        assertEquals(1, axle.getSteerInput());
        level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // East and west both powered cancel to 0.
        assertEquals(0, axle.getSteerInput());
        level.setBlockAndUpdate(pos.relative(Direction.WEST), Blocks.AIR.defaultBlockState());
        // With the west block gone only east, the minus face, stays powered, so the input flips to
        // -1.
        assertEquals(-1, axle.getSteerInput());

        // Power above selects the gear, unless a controller sits there.
        level.setBlockAndUpdate(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // A redstone block's full signal of 15 shows up as gear 15.
        assertEquals(15, axle.gear());
        level.setBlockAndUpdate(pos.above(), AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState());
        assertEquals(0, axle.gear());

        // Both hands empty: the left/right frequency menu opens.
        useOn(player, ItemStack.EMPTY, pos, Direction.SOUTH);
        // The pattern match checks both the menu type and that it holds this very entity.
        assertTrue(player.containerMenu instanceof BearingAxleMenu menu && menu.contentHolder == axle,
                String.valueOf(player.containerMenu));

        // Clears above, the east side, the axle and the floor; the west block was already turned
        // to air earlier.
        for (BlockPos p : new BlockPos[] {pos.above(), pos.relative(Direction.EAST), pos, floor}) {
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
