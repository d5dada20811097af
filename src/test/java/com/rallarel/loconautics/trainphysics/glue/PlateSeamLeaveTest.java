package com.rallarel.loconautics.trainphysics.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A cab leaves a turntable's plate across a one-block seam onto the world line beyond it. */
class PlateSeamLeaveTest {
    private static final int Y = 100, Z = 3860, P = 19360, X0 = 19330, X1 = 19400;

    @Test
    void aCabDrivenAcrossTheSeamTakesWorldTrackAndStaysWhileTheEmptyPlateTurns() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(P, Y - 2, Z);
        TurntableBearingBlockEntity bearing = TrainFixtures.railedPlate(level, P, Y, Z);
        // The world line begins one block past each end of the plate's track.
        TrainFixtures.layTrack(X0, P - 6, Y, Z);
        TrainFixtures.layTrack(P + 6, X1, Y, Z);
        Cabs.Driver driver = Cabs.driver(level);
        SableTrain train = Cabs.build(level, new BlockPos(P - 9, Y + 1, Z), Direction.EAST, driver.getUUID(), "Seam Cab");
        try {
            // The driver takes the cab across the plate and over its east seam onto the world line, and lets it stop there.
            Cabs.takeControls(driver, train);
            driver.zza = 1;
            for (int i = 0; i < 400 && (driver.zza == 1 || train.speed() > 0); i++) {
                TestServer.tick(1);
                if (body(train).x > P + 9) driver.zza = 0;
            }
            assertEquals(0, train.speed(), "stopped beyond the seam at " + body(train).x);
            assertNull(train.car().carriage().activeSub(), "world track its host");
            assertEquals("none", RailGlue.glueModeOf(SableTrainSpawner.carBody(train)), "no joint to the plate");
            Vector3d before = body(train);

            TrainFixtures.turnPlate(level, pos, 90);
            TestServer.tick(30);

            // The plate turned a quarter round without the cab, which stands on the world line where it stopped.
            assertEquals(90.0, Math.abs(bearing.getTargetAngleDegrees()), 1e-3);
            assertEquals(0.0, before.distance(body(train)), 0.05);
        } finally {
            driver.leave();
            level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.AIR.defaultBlockState());
            TrainFixtures.clearTrackRow(train, X0, X1, Y - 2, Z);
        }
    }

    private static Vector3d body(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train));
    }
}
