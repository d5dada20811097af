/*
 * Checks that a track signal is set up the way a station is: used on a track it selects that
 * track, and the next use on another block places it there and binds it to the selected spot. A
 * fake player stands beside a 21-block track row facing east. Using the signal on stone first
 * places nothing. It is then used on track block 7410, and used on the stone again, which places
 * the signal. After two ticks the signal's boundary must lie 10.5 blocks from the row's west end.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.track.TrackBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** A signal is set up as a station is: used on a track it selects it, then it is placed beside and bound there; with no track selected it is not placed. */
class SignalPlacementTest {

    @Test
    void aSignalUsedOnTrackIsPlacedBesideItAndBindsToThatSpot() {
        ServerLevel level = TestServer.level();
        int z = 780;
        TrainFixtures.layTrack(7400, 7420, 64, z);
        FakePlayer player = ItemUseFixtures.fakePlayer("signaller");
        // In Minecraft a yaw of -90 faces east along the track.
        player.moveTo(7405.5, 65, z + 2.5, -90f, 0f); // looking east
        ItemStack signal = AllBlocks.TRACK_SIGNAL.asStack();
        try {
            BlockPos stone = new BlockPos(7410, 63, z + 1);
            level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
            // No track has been selected yet at this point, so this use must leave the space above
            // the stone empty.
            ItemUseFixtures.useOn(player, signal, stone, Direction.UP);
            assertTrue(level.getBlockState(stone.above()).isAir(), "refused with no track selected");
            BlockPos track = new BlockPos(7410, 64, z);
            // This use selects the track block, and the track must still be there afterwards.
            ItemUseFixtures.useOn(player, signal, track, Direction.UP);
            assertInstanceOf(TrackBlock.class, level.getBlockState(track).getBlock(), "the rail keeps its track");
            // The signal is expected at stone.above(), beside the selected track block.
            ItemUseFixtures.useOn(player, signal, stone, Direction.UP);
            BlockPos placed = stone.above();
            TestServer.tick(2);

            SignalBoundary boundary = ((SignalBlockEntity) level.getBlockEntity(placed)).getSignal();
            assertNotNull(boundary, "bound to the track");
            // On the run's one edge, at the middle of the selected track block.
            double fromWest = boundary.edgeLocation.getFirst().getLocation().x < boundary.edgeLocation.getSecond().getLocation().x
                ? boundary.position : 21 - boundary.position;
            assertEquals(10.5, fromWest, 1e-9);
        } finally {
            // The corners span the track row, the stone and the placed signal.
            ItemUseFixtures.clearBlocks(new BlockPos(7400, 63, z), new BlockPos(7420, 64, z + 1));
        }
    }
}
