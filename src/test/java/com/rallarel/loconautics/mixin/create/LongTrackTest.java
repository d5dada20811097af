/*
 * Checks how far apart two track ends can be and still be joined by a single track placement.
 * Straight X-axis tracks are set at the start and at 100 and 200 blocks east of it. For each far
 * end, a fake player holding track uses it on the start and then on that end. The 100-block join
 * must succeed and the 200-block join must fail. The finally block resets all three ends to air
 * whether or not an assertion failed.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** The mod widens the longest track Create lets a player lay between two ends in one placement. */
class LongTrackTest {

    @Test
    void trackEndsAHundredBlocksApartJoinButNotTwoHundred() {
        ServerLevel level = TestServer.level();
        BlockPos start = new BlockPos(7000, 64, 700);
        BlockPos[] ends = {start, start.offset(100, 0, 0), start.offset(200, 0, 0)};
        for (BlockPos end : ends)
            level.setBlock(end, AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
        FakePlayer player = ItemUseFixtures.fakePlayer("layer");
        ItemStack track = AllBlocks.TRACK.asStack();
        try {
            // The start is used again before each far end, so every attempt is a fresh pair of
            // uses from the same first end.
            for (BlockPos far : new BlockPos[] {ends[1], ends[2]}) {
                ItemUseFixtures.useOnFace(player, track, start, Direction.UP);
                InteractionResult joined = ItemUseFixtures.useOnFace(player, track, far, Direction.UP);
                // The identity check against ends[1] works because far iterates over the same
                // objects. The position in the message shows which distance gave the wrong result.
                assertEquals(far == ends[1] ? InteractionResult.SUCCESS : InteractionResult.FAIL, joined, far.toString());
            }
        } finally {
            for (BlockPos end : ends)
                level.setBlock(end, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
