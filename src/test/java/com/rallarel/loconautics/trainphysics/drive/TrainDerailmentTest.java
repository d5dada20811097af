package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A two-bogey car running off the track end loses its front bogey only, and puts it back when track is laid under it. */
class TrainDerailmentTest {
    private static final int Y = 100;
    private static final int Z = 100;
    private static final int X0 = 9000;
    private static final int X1 = 9040;
    private static final int X2 = 9080;

    private SableTrain train;

    @AfterEach
    void cleanUp() {
        clearTrackRow(train, X0, X2, Y, Z);
    }

    @Test
    void theFrontBogeyLeavesAtTheTrackEndAndRerailsOnceTrackIsLaid() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos front = new BlockPos(X1 - 2, Y + 1, Z);
        BlockPos rear = front.offset(-5, 0, 0);
        for (BlockPos bogey : new BlockPos[] {front, rear})
            level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        for (int x = rear.getX(); x <= front.getX(); x++)
            level.setBlock(new BlockPos(x, Y + 2, Z), Blocks.STONE.defaultBlockState(), 3);
        train = SableTrainSpawner.assembleAt(level, front, new Vec3(1, 0, 0), UUID.randomUUID(), "Half Off");
        assertNotNull(train);
        assertEquals(2, train.car().bogeys().size());

        for (int i = 0; i < 60 && !train.hasOffTrackBogey() && !train.isDerailed(); i++) {
            train.setSpeed(0.2);
            TestServer.tick(1);
        }
        assertTrue(train.hasOffTrackBogey(), "the front bogey ran off the end");
        assertFalse(train.isDerailed(), "the car rides on its rear bogey");
        assertEquals(1, train.offTrackBogeyCount());

        train.setPowered(false);
        train.setTargetSpeed(0);
        layTrack(X1 + 1, X2, Y, Z);
        for (int i = 0; i < 60 && train.hasOffTrackBogey(); i++) TestServer.tick(1);
        assertFalse(train.hasOffTrackBogey(), "the bogey went back on the new track");
        assertFalse(train.isDerailed());
    }
}
