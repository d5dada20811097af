/*
 * Builds two one-bogey cars on a straight track row. Each car has a docking connector on the deck
 * face toward the other car and a redstone block on top of the connector; the east car also
 * carries an extra stone block. The test ticks until the west car's connector locks, for at most
 * 200 ticks, then checks extension, the lock partner, a shrunken gap and a weld. It then lets the
 * dock group settle, drives whichever car leads, and tracks the largest change in the gap over 40
 * ticks. Finally it removes the power and checks that the connector retracts and the weld is gone.
 */
package com.rallarel.loconautics.common.dock;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.DockGroups;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Two cars on one track, each with a powered docking connector facing the other, close in, lock and run as one. */
class DockingConnectorTest {
    /**
     * The track runs along x from 9000 to 9060 at y 100 and z 940, and the bogeys start at x 9020
     * and x 9027, 7 blocks apart.
     */
    private static final int Y = 100;
    private static final int Z = 940;
    private static final int X0 = 9000;
    private static final int X1 = 9060;

    /**
     * The cars are kept in fields so the cleanup can clear them along with the track row, even
     * after a failed assertion.
     */
    private SableTrain west;
    private SableTrain east;

    @AfterEach
    void cleanUp() {
        clearTrackRow(west, X0, X1, Y, Z);
        clearTrackRow(east, X0, X1, Y, Z);
    }

    @Test
    void poweredConnectorsFacingEachOtherDockTheTwoCarsIntoOneGroup() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        FakePlayer player = ItemUseFixtures.fakePlayer("docker");
        west = car(level, player, X0 + 20, Direction.EAST, false);
        // Only the east car is heavy, so the lighter west car is the one expected to close the
        // gap.
        east = car(level, player, X0 + 27, Direction.WEST, true);
        // The connector is found among the assembled west car body's blocks, so the test holds the
        // connector that travels with that car.
        DockingConnectorBlockEntity connector = SubLevelBlocks.find(SableTrainSpawner.carBody(west), DockingConnectorBlockEntity.class);
        assertNotNull(connector, "the placed connector went along with its car");
        double gapBefore = gap();

        // Ticks one at a time and stops as soon as the connector locks. The asserts after the loop
        // report whatever state was reached by the cap.
        for (int i = 0; i < 200 && !connector.isLocked(); i++) TestServer.tick(1);
        assertTrue(connector.isExtended(), "powered, the connector extends");
        assertTrue(connector.isLocked(), "the lighter car closed the gap of " + gapBefore + " and the connectors locked");
        // otherConnectorSubLevelId must name the east car's sub-level, proving the west connector
        // locked onto the other car.
        assertEquals(east.car().subLevelId(), connector.otherConnectorSubLevelId);
        // The gap must have shrunk by more than two blocks from its value at spawn.
        assertTrue(gap() < gapBefore - 2, "the west car drove up to the east one: " + gap());
        assertTrue(TrainConsist.weldedSubLevels(level, west.car().subLevelId()).iterator().hasNext(), "docked cars are welded");

        // A few ticks let the dock group settle before the leader is read.
        TestServer.tick(8);
        // The test does not fix which car leads: whichever car is not a follower leads, and the
        // other becomes the tail.
        SableTrain lead = DockGroups.isFollower(west.car().subLevelId()) ? east : west;
        SableTrain tail = lead == west ? east : west;
        assertTrue(DockGroups.isFollowerOf(tail.car().subLevelId(), lead.car().subLevelId()), "the docked cars run as one group under a leader");
        double from = SubLevelData.position(SableTrainSpawner.carBody(lead)).x;
        double held = gap();
        lead.setTargetSpeed(0.1);
        lead.setSpeed(0.1);
        // slip keeps the largest absolute change in the gap over all 40 ticks, so a brief stretch
        // that later recovers still fails the 0.05 bound.
        double slip = 0;
        for (int i = 0; i < 40; i++) {
            TestServer.tick(1);
            slip = Math.max(slip, Math.abs(gap() - held));
        }
        // led is the leader's x travel. The check takes its absolute value, so movement in either
        // direction counts.
        double led = SubLevelData.position(SableTrainSpawner.carBody(lead)).x - from;
        assertTrue(Math.abs(led) > 0.2, "the leader moved: " + led);
        assertTrue(slip < 0.05, "the follower held its gap of " + held + " to the leader, off by at most " + slip);
        assertTrue(connector.isLocked(), "and the connectors stay locked");

        // Removing the redstone block above the connector cuts its power.
        level.setBlock(connector.getBlockPos().above(), Blocks.AIR.defaultBlockState(), 3);
        TestServer.tick(2);
        assertTrue(!connector.isExtended() && !connector.isLocked(), "unpowered, the connector retracts and lets go");
        assertTrue(!TrainConsist.weldedSubLevels(level, west.car().subLevelId()).iterator().hasNext(), "the cars are no longer welded");
    }

    /** The x distance between the two car bodies. */
    private double gap() {
        // Positive while the east body lies east of the west one, and it shrinks as the cars close
        // in.
        return SubLevelData.position(SableTrainSpawner.carBody(east)).x - SubLevelData.position(SableTrainSpawner.carBody(west)).x;
    }

    /** A car on a bogey at x, decked with stone, with a connector placed by the player on the deck's face toward {@code facing}, powered by a redstone block on top. */
    private static SableTrain car(ServerLevel level, FakePlayer player, int x, Direction facing, boolean heavy) {
        // The bogey sits one block above track height, and the deck is the block above the bogey.
        BlockPos bogey = new BlockPos(x, Y + 1, Z);
        TrainFixtures.bogeyWithStone(level, bogey);
        // The heavy car's extra stone goes on the deck's side away from the connector.
        if (heavy) level.setBlock(bogey.above().relative(facing.getOpposite()), Blocks.STONE.defaultBlockState(), 3);
        // Using the item on the deck's face toward facing places the connector one block further
        // that way, which the next lines check.
        ItemUseFixtures.useOnFace(player, new ItemStack(SimBlocks.DOCKING_CONNECTOR.get().asItem()), bogey.above(), facing);
        BlockPos connector = bogey.above().relative(facing);
        assertTrue(level.getBlockState(connector).is(SimBlocks.DOCKING_CONNECTOR.get()), "the connector item places its block");
        level.setBlock(connector.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        // Assembles along +x, and the name carries the facing, for example "Dock EAST" for the
        // west car.
        return SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), "Dock " + facing);
    }
}
