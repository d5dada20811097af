/*
 * Places a handbrake on a stone floor next to a redstone block and checks that its POWERED state
 * follows that neighbour as it is removed and put back, with no ticks in between. The floor, brake
 * and power source are cleared at the end.
 */
package com.rallarel.loconautics.content.brakes;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class HandbrakeBlockTest {

    @Test
    void handbrakeIsAppliedWhilePowered() {
        ServerLevel level = TestServer.level();
        FakePlayer player = fakePlayer("brake");
        BlockPos floor = new BlockPos(2095, 63, 0);
        BlockPos pos = floor.above();
        // The power source is the cell directly east of where the brake will stand.
        BlockPos source = pos.relative(Direction.EAST);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(source, Blocks.REDSTONE_BLOCK.defaultBlockState());

        // Placed beside a powered block it starts applied.
        useOnFace(player, new ItemStack(LoconauticsRegistries.HANDBRAKE_ITEM.get()), floor, Direction.UP);
        assertTrue(level.getBlockState(pos).getValue(HandbrakeBlock.POWERED));

        // setBlockAndUpdate sends neighbour updates, so the brake reacts straight away and no
        // ticking is needed.
        level.setBlockAndUpdate(source, Blocks.AIR.defaultBlockState());
        assertFalse(level.getBlockState(pos).getValue(HandbrakeBlock.POWERED));
        level.setBlockAndUpdate(source, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(level.getBlockState(pos).getValue(HandbrakeBlock.POWERED));

        // All three cells are set back to air so the shared level is left as it was.
        for (BlockPos p : new BlockPos[] {source, pos, floor}) {
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
