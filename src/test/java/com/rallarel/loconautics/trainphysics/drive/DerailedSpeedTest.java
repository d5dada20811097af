/*
 * Drives a one-bogey cab east off the end of a short track row until it derails, then checks over
 * 40 more ticks that the train's reported speed equals its body's x velocity scaled down by 20.
 * The track and driver are set up before the try block, and the finally block releases the driver
 * and clears the row even when an assertion fails.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** A one-bogey cab driven off the end of its track: once derailed, its speed is its body's. */
class DerailedSpeedTest {
    private static final int Y = 100;
    private static final int Z = 1780;
    private static final int X0 = 9000;
    private static final int X1 = 9030;

    @Test
    void aDerailedCarsSpeedFollowsItsBody() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        Cabs.Driver driver = Cabs.driver(level);
        // The cab starts 12 blocks short of the east end, facing east, so with the lever forward
        // it reaches the end well inside the 300-tick bound.
        SableTrain train = Cabs.build(level, new BlockPos(X1 - 12, Y + 1, Z), Direction.EAST, driver.getUUID(), "Runaway");
        try {
            Cabs.takeControls(driver, train);
            driver.zza = 1;
            // Stops ticking on the first derailed tick, so the 40 checks below all see a car that
            // has already left the track.
            for (int i = 0; i < 300 && !train.isDerailed(); i++) TestServer.tick(1);
            assertTrue(train.isDerailed(), "it ran off the end");
            // The driver keeps the lever forward.
            for (int i = 0; i < 40; i++) {
                TestServer.tick(1);
                // Only x is read because the run is due east; dividing by 20, the server's ticks
                // per second, gives the per-tick figure that speed() is compared with at 0.01
                // tolerance.
                double body = SubLevelData.linearVelocity(SableTrainSpawner.carBody(train)).x / 20;
                assertEquals(body, train.speed(), 0.01, "tick " + i);
            }
        } finally {
            driver.leave();
            clearTrackRow(train, X0, X1, Y, Z);
        }
    }
}
