/*
 * Gets a driven cab moving east at 0.5 or more, then has the driver leave with the lever still
 * forward. A player looking down on the car makes it a ghost with the debug command, and the ghost
 * runs on to the end of the 160-block row. The test waits up to 600 ticks for the body to come
 * back, then 100 ticks more. It expects the train stopped, not derailed, with no bogey off the
 * rails, and its first bogey within one block of X1+0.5. The driver is told to leave again in
 * finally, in case an assertion fired before the first leave.
 */
package com.rallarel.loconautics.trainphysics.state;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** A ghost running towards the end of its line stops at the dead end, and its body comes back there at rest on the track. */
class GhostDeadEndTest {
    private static final int Y = 100;
    private static final int Z = 7900;
    private static final int X0 = 38000;
    private static final int X1 = 38160;

    @Test
    void aGhostStopsAtTheDeadEndAndItsBodyComesBackAtRestOnTheTrack() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        Cabs.Driver driver = Cabs.driver(level);
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, driver.getUUID(), "Dead End Local");
        TrainFixtures.Watcher watcher = new TrainFixtures.Watcher(level);
        try {
            // The driver sets out east at full lever and walks away; the controller lets go of
            // him with its lever left forward.
            Cabs.takeControls(driver, train);
            driver.zza = 1;
            // Capped at 300 ticks; the next assertion fails if the cab never reaches 0.5.
            for (int i = 0; i < 300 && train.speed() < 0.5; i++) TestServer.tick(1);
            assertTrue(train.speed() >= 0.5, "under way east: " + train.speed());
            driver.leave();
            // One tick lets the controller let go before the ghost command runs.
            TestServer.tick(1);

            // A player looking down at the car sends its body into storage: nobody near, it runs
            // on east as a ghost.
            watcher.moveTo(SubLevelData.position(SableTrainSpawner.carBody(train)).x, Y + 6, Z + .5, 0f, 90f);
            assertTrue(watcher.run("/dbgloco ghost force").get(0).endsWith("it should be a ghost now"));
            TestServer.tick(1);
            assertTrue(train.isGhost(), "its body went into storage");

            // Held at the end of the line, the ghost holds the chunks there and its body comes back.
            for (int i = 0; i < 600 && train.isGhost(); i++) TestServer.tick(1);
            assertFalse(train.isGhost(), "its body came back at the end of the line");
            assertEquals(0, train.speed(), 1e-6, "the ghost stopped at the dead end");
            // A further 100 ticks with the body back check that it stays at rest, not only at the
            // moment it returned.
            TestServer.tick(100);
            assertFalse(train.isDerailed(), "not derailed");
            assertEquals(0, train.offTrackBogeyCount(), "every bogey on the track");
            assertEquals(0, train.speed(), 1e-3, "at rest");
            // X1+0.5 is the centre of the last track block; the first bogey's rail centre must be
            // within one block of it.
            assertEquals(X1 + 0.5, train.car().bogeys().get(0).rail().center().x, 1, "at the end of the line");
        } finally {
            driver.leave();
            clearTrackRow(train, X0, X1, Y, Z);
        }
    }
}
