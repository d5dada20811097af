/*
 * Drives a cab east into the end of an 80-block track in two ways: from two blocks short of the
 * end, and from five blocks past the start. The short run-up keeps the speed under the buffer-stop
 * limit, so the cab must stand at the end with forward still held. The long run-up must leave the
 * track and record that it derailed at the track end. drive sets the fields and cleanUp reads them
 * after each test.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A cab driven into a track end at or below the buffer-stop speed stops there; a faster one runs off. */
class BufferStopTest {
    private static final int Y = 100;
    private static final int Z = 1300;
    private static final int X0 = 9000;
    private static final int X1 = 9080;

    private SableTrain train;
    private Cabs.Driver driver;

    @AfterEach
    void cleanUp() {
        // The driver is null when drive never ran, for example when building failed.
        if (driver != null) driver.leave();
        clearTrackRow(train, X0, X1, Y, Z);
    }

    @Test
    void aSlowCabStopsAtTheTrackEndWithTheLeverHeld() {
        // Only two blocks of run-up, so the cab reaches the end slowly.
        drive(X1 - 2);
        // It meets the end at about 1.8 blocks/s, under the 2.0 of the config, and stays with the lever held.
        for (int i = 0; i < 200; i++) {
            TestServer.tick(1);
            assertFalse(train.isDerailed(), "stopped at the end, not run off it");
        }
        // The tolerance is 0.1 / 20 = 0.005.
        assertEquals(0, train.speed(), 0.1 / 20, "standing at the end");
        // X1 + 0.5 is the centre of the last rail block, and the bogey's rail centre must lie
        // within 0.6 of it.
        assertEquals(X1 + 0.5, train.car().bogeys().get(0).rail().center().x, 0.6, "at the end");
    }

    @Test
    void aFastCabRunsOffTheTrackEnd() {
        // Seventy-five blocks of run-up carry the cab past the buffer-stop speed.
        drive(X0 + 5);
        for (int i = 0; i < 600 && !train.isDerailed(); i++) TestServer.tick(1);
        assertTrue(train.isDerailed(), "ran off the east end");
        assertTrue(train.derailedAtTrackEnd());
    }

    private void drive(int x) {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        driver = Cabs.driver(level);
        train = Cabs.build(level, new BlockPos(x, Y + 1, Z), Direction.EAST, driver.getUUID(), "Buffer Run");
        Cabs.takeControls(driver, train);
        // Setting zza to 1 holds the forward input, and it only drives the cab once the driver has
        // taken the controls.
        driver.zza = 1;
    }
}
