/*
 * Places copycat headstocks against one stone block, clicking a side, the top and the underside,
 * and checks which way each faces and which third (PLACEMENT) it fills. On a side face the click
 * height picks the third; on the top and under faces the click depth picks it. A run of direct
 * onWrenched calls must step the third through the cycle. place() uses a fresh stack on each call,
 * so one placement consuming its item never starves the next.
 */
package com.rallarel.loconautics.content.headstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.copycat.CopycatPlacement;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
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

class CopycatHeadstockBlockTest {

    @Test
    void placementFollowsTheAimedThirdAndTheWrenchCyclesIt() {
        ServerLevel level = TestServer.level();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "headstock"));
        BlockPos wall = new BlockPos(2020, 64, 0);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());

        // On a wall side the height of the click picks the third; the block faces away from the wall.
        BlockPos side = wall.relative(Direction.SOUTH);
        // The hit is on the wall's south face plane (z 1.0) at y 64.5, halfway up the face, which
        // falls in the middle third.
        place(level, player, wall, Direction.SOUTH, new Vec3(2020.5, 64.5, 1.0));
        BlockState state = level.getBlockState(side);
        assertTrue(state.getBlock() instanceof CopycatHeadstockBlock, state.toString());
        // SOUTH is the clicked face's normal, so the block faces away from the wall.
        assertEquals(Direction.SOUTH, state.getValue(CopycatHeadstockBlock.FACING));
        assertEquals(CopycatPlacement.CENTER, state.getValue(CopycatPlacement.PLACEMENT));
        assertTrue(level.getBlockEntity(side) instanceof CopycatHeadstockBlockEntity);

        // The wrench cycles centre -> bottom -> top.
        for (CopycatPlacement expected : new CopycatPlacement[] {CopycatPlacement.BOTTOM, CopycatPlacement.TOP}) {
            BlockState now = level.getBlockState(side);
            ((CopycatHeadstockBlock) now.getBlock()).onWrenched(now, new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(side), Direction.SOUTH, side, false)));
            assertEquals(expected, level.getBlockState(side).getValue(CopycatPlacement.PLACEMENT));
        }

        // On top and under faces the click depth picks it, mirrored for the underside.
        place(level, player, wall, Direction.UP, new Vec3(2020.5, 65.0, 0.2));
        assertEquals(CopycatPlacement.BOTTOM, level.getBlockState(wall.above()).getValue(CopycatPlacement.PLACEMENT));
        // The same depth on the underside gives TOP instead, and the block faces DOWN.
        place(level, player, wall, Direction.DOWN, new Vec3(2020.5, 64.0, 0.2));
        assertEquals(Direction.DOWN, level.getBlockState(wall.below()).getValue(CopycatHeadstockBlock.FACING));
        assertEquals(CopycatPlacement.TOP, level.getBlockState(wall.below()).getValue(CopycatPlacement.PLACEMENT));

        // The three headstocks are cleared before the wall they were placed on.
        for (BlockPos pos : new BlockPos[] {side, wall.above(), wall.below(), wall}) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Clicks face of the block at on at the exact point at, so the headstock is placed in the
     * neighbour on that side.
     */
    private static void place(ServerLevel level, FakePlayer player, BlockPos on, Direction face, Vec3 at) {
        ItemStack stack = new ItemStack(LoconauticsRegistries.COPYCAT_HEADSTOCK_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(at, face, on, false));
    }
}
