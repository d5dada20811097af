/*
 * Parameterised over three cases. gap is the number of blocks between the plate's edge and the
 * world track; z puts each case on its own row; carried is how far the plate turns with the cab on
 * it; degrees is the later turn of the empty plate. The cab is driven until it stops on world
 * track. Its position and yaw are recorded, the empty plate is turned, and the test checks that
 * the cab has not moved or turned, has no carrying sub-level and no glue joint to the plate.
 */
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
import java.util.function.DoublePredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import org.joml.Vector3d;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A cab that left a turntable's plate for world track is no longer held to the plate, whether the
 * world line begins right at the plate's end or one block past it (across a seam edge), also after turning round with
 * the plate.
 */
class PlateLetsGoTest {
    /**
     * The plate is centred on P, with world track running from X0 up to the west side and from the
     * east side to X1.
     */
    private static final int Y = 100, P = 17360, X0 = 17330, X1 = 17400;

    @ParameterizedTest
    @CsvSource({"0, 3460, 0, 180", "1, 3860, 0, 90", "1, 4260, 180, 180"})
    void aCabDrivenOffThePlateStaysWhereItStoppedWhileTheEmptyPlateTurns(int gap, int z, int carried, int degrees) {
        ServerLevel level = TestServer.level();
        // The bearing block sits two below the rail height; pos is used both to turn the plate and
        // for the block east of it.
        BlockPos pos = new BlockPos(P, Y - 2, z);
        TurntableBearingBlockEntity bearing = TrainFixtures.railedPlate(level, P, Y, z);
        // With gap 0 the world track ends at P-5 and starts again at P+5; with gap 1 it ends at
        // P-6 and starts at P+6, leaving one block between.
        TrainFixtures.layTrack(X0, P - 5 - gap, Y, z);
        TrainFixtures.layTrack(P + 5 + gap, X1, Y, z);
        Cabs.Driver driver = Cabs.driver(level);
        // The cab starts two blocks west of where the west track ends, so its first run crosses
        // the plate heading east.
        SableTrain train = Cabs.build(level, new BlockPos(P - 7 - gap, Y + 1, z), Direction.EAST, driver.getUUID(), "Leaving Cab");
        try {
            // The driver takes the cab across the plate and onto the world track beyond, and lets it stop there; or stops it on
            // the plate, turns round with the plate and drives on cab first back onto the world line it came from.
            Cabs.takeControls(driver, train);
            if (carried != 0) {
                drive(driver, train, x -> x > P);
                // In the carried cases the cab stops just past P, rides the plate through the
                // turn, and then drives on. After a 180 turn it leaves westward, so its stopping
                // mark becomes x < P-14 instead of x > P+14.
                TrainFixtures.turnPlate(level, pos, carried);
                TestServer.tick(45);
                level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.AIR.defaultBlockState());
            }
            drive(driver, train, carried == 0 ? x -> x > P + 14 : x -> x < P - 14);
            assertEquals(0, train.speed(), "stopped beyond the plate at " + body(train).x);
            assertNull(train.car().carriage().activeSub(), "world track its host");
            assertEquals("none", RailGlue.glueModeOf(SableTrainSpawner.carBody(train)), "no joint to the plate");
            Vector3d before = body(train);
            double yaw = TrainFixtures.yaw(SableTrainSpawner.carBody(train));

            TrainFixtures.turnPlate(level, pos, degrees);
            TestServer.tick(45);

            // The plate turned; the cab still stands on the world track where it stopped.
            assertEquals(0, Mth.wrapDegrees(carried + degrees - bearing.getTargetAngleDegrees()), 1e-3);
            // The 0.05-block tolerance allows a little settling but still catches a cab dragged
            // along by the turning plate.
            assertEquals(0.0, before.distance(body(train)), 0.05);
            assertEquals(yaw, TrainFixtures.yaw(SableTrainSpawner.carBody(train)), 1e-3);
        } finally {
            driver.leave();
            level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.AIR.defaultBlockState());
            // Breaking the bearing takes its plate away.
            TrainFixtures.clearTrackRow(train, X0, X1, Y - 2, z);
        }
    }

    /** The driver pushes the lever until the body's x passes the mark, then lets go until the cab stops. */
    private static void drive(Cabs.Driver driver, SableTrain train, DoublePredicate past) {
        driver.zza = 1;
        // Runs while the lever is held or the cab still moves, capped at 400 ticks; a cab that
        // never stops leaves the loop still moving and fails the speed assertion.
        for (int i = 0; i < 400 && (driver.zza == 1 || train.speed() > 0); i++) {
            TestServer.tick(1);
            // The lever drops on the first tick the body passes the mark; from then on the loop
            // waits for the speed to reach zero.
            if (past.test(body(train).x)) driver.zza = 0;
        }
    }

    private static Vector3d body(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train));
    }
}
