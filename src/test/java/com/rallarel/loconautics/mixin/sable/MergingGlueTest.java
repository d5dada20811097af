/*
 * Checks merging glue placed between two sub-level bodies through the client's glue packet, then
 * lets the server tick while the bodies are pulled together and merged. plotPos maps a world block
 * into a body's plot, glue sends the packet from the shared player with the glue in hand, and body
 * looks up a train's car sub-level. One test glues a one-block piece to a saved train; the other
 * glues two trains assembled on track rows and checks the absorbed one's bogeys end up in the
 * host.
 */
package com.rallarel.loconautics.mixin.sable;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.index.SimItems;
import dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Merging glue a player places between two bodies pulls them together and merges one into the other. */
class MergingGlueTest {
    /**
     * Height of the track rows used by assembledTrain; the cars sit on it from X0 + 15 to X0 + 20.
     */
    private static final int Y = 100;
    private static final int X0 = 9400;
    private static final int X1 = 9440;

    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("gluer");

    /** The block of the body at a world position, in the body's plot. */
    private static BlockPos plotPos(ServerSubLevel body, BlockPos world) {
        // The block's centre is used so the inverse transform lands inside the plot block, not on
        // an edge between two.
        Vec3 local = body.logicalPose().transformPositionInverse(Vec3.atCenterOf(world));
        // containing floors each coordinate, giving the plot block that holds the point.
        return BlockPos.containing(local.x, local.y, local.z);
    }

    private static ServerSubLevel body(SableTrain train) {
        return SubLevelContainer.getContainer(TestServer.level()).getSubLevel(train.car().subLevelId());
    }

    /** Glue on the south face of the first body's block and on the north face of the second's, sent as the client sends it. */
    private void glue(ServerSubLevel north, BlockPos northBlock, ServerSubLevel south, BlockPos southBlock) {
        player.setItemInHand(InteractionHand.MAIN_HAND, SimItems.MERGING_GLUE.asStack());
        BlockPos a = plotPos(north, northBlock), b = plotPos(south, southBlock);
        // Each glue face sits in the air block beside its body's block and faces back toward it:
        // south of the first body facing north, north of the second facing south. The packet is
        // handled as though it came from this player.
        NetworkRegistry.deliver(true, new PlaceMergingGluePacket(a.relative(Direction.SOUTH), Direction.NORTH, b.relative(Direction.NORTH), Direction.SOUTH), player);
        assertTrue(player.getMainHandItem().isEmpty(), "the glue was used up");
    }

    @Test
    void aPieceGluedToATrainGoesIntoTheTrainAndTheTrainIsKept() {
        // The number 1500 is passed again to removeSavedTrain in finally, which must match.
        SableTrain train = TrainFixtures.savedTrain("Glued Local", 1500);
        // The piece sits two blocks south of the car's block at z 1500, leaving an air gap of one
        // block between them.
        BlockPos pieceBlock = new BlockPos(5010, 66, 1502);
        level.setBlock(pieceBlock, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        // The box is the single block, so the piece becomes a one-block body.
        ServerSubLevel piece = SubLevelAssemblyHelper.assembleBlocks(level, pieceBlock, List.of(pieceBlock),
                new BoundingBox3i(pieceBlock.getX(), pieceBlock.getY(), pieceBlock.getZ(), pieceBlock.getX(), pieceBlock.getY(), pieceBlock.getZ()));
        try {
            ServerSubLevel car = body(train);
            // The seam is worked out before gluing: the plot block just south of the car's block,
            // where the piece should end up.
            BlockPos seam = plotPos(car, new BlockPos(5010, 66, 1500)).relative(Direction.SOUTH);
            glue(car, new BlockPos(5010, 66, 1500), piece, pieceBlock);

            // Sixteen ticks give the pull and the merge time to finish.
            TestServer.tick(16);
            assertTrue(piece.isRemoved(), "the piece's body is gone");
            assertNotNull(SableTrainRegistry.get(train.id()), "the train is kept");
            // The car still has its old sub-level id, so it was the piece that merged into the
            // car.
            assertEquals(car.getUniqueId(), train.car().subLevelId());
            assertTrue(level.getBlockState(seam).is(Blocks.IRON_BLOCK), "the piece's block sits against the train's");
        } finally {
            TrainFixtures.removeSavedTrain(train, 1500);
        }
    }

    /** A two-bogey car under a stone deck on track along x in row z, assembled as the spawner does. */
    private SableTrain assembledTrain(int z, String name) {
        TrainFixtures.layTrack(X0, X1, Y, z);
        // Front bogey at X0 + 20, rear at X0 + 15, both turned along x.
        BlockPos front = new BlockPos(X0 + 20, Y + 1, z);
        for (BlockPos bogey : new BlockPos[] {front, front.offset(-5, 0, 0)})
            level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        // A stone deck at Y + 2 covers X0 + 15 to X0 + 20, one row above the bogeys.
        for (int x = front.getX() - 5; x <= front.getX(); x++)
            level.setBlock(new BlockPos(x, Y + 2, z), Blocks.STONE.defaultBlockState(), 3);
        // The car faces +x along the track.
        SableTrain train = SableTrainSpawner.assembleAt(level, front, new Vec3(1, 0, 0), UUID.randomUUID(), name);
        assertNotNull(train);
        return train;
    }

    /** Two trains glued: the absorbed body is removed only after the merge has read its train. */
    @Test
    void aTrainGluedIntoAnotherHandsItsBogeysToTheOtherBeforeItsBodyGoes() {
        // Both start null so finally can run even if assembly fails partway.
        SableTrain named = null, host = null;
        try {
            named = assembledTrain(1520, "Absorbed Local");
            // Rows 1520 and 1522 leave row 1521 empty between the decks, where both glue faces go.
            host = assembledTrain(1522, "Host Local");
            // Two ticks let the new trains settle before the glue is placed.
            TestServer.tick(2);
            // equal bodies: the controlling glue's (the first) goes into the other
            glue(body(named), new BlockPos(X0 + 18, Y + 2, 1520), body(host), new BlockPos(X0 + 18, Y + 2, 1522));

            // Sixteen ticks give the pull and the merge time to finish.
            TestServer.tick(16);
            // The absorbed train is no longer registered.
            assertNull(SableTrainRegistry.get(named.id()));
            // the merge saw the absorbed train before its body was removed
            assertEquals(4, SableTrainRegistry.get(host.id()).car().bogeys().size());
        } finally {
            // Each train's row is cleared with its own train, whatever the outcome.
            TrainFixtures.clearTrackRow(named, X0, X1, Y, 1520);
            TrainFixtures.clearTrackRow(host, X0, X1, Y, 1522);
        }
    }
}
