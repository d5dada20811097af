/*
 * Gets a car running on track, derails it with the debug command while it moves, then ticks until
 * its free body comes to rest on the track and the train is put back on the rails. The watcher
 * only stands over the car to run the command and is never placed in the player list. Each wait is
 * a loop with a tick cap, so a failure ends at the assertion after it rather than hanging.
 */
package com.rallarel.loconautics.host;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** A free body resting on blocks slows to a stop, as its ground contact would make it. */
class GroundContactTest {
    private static final int X0 = 14000;
    private static final int Y = 100;
    private static final int Z = 2800;

    @Test
    void aCarDerailedWhileRunningComesToRestOnTheTrackAndIsRerailed() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X0 + 60, Y, Z);
        SableTrain train = TrainFixtures.car(level, new BlockPos(X0 + 10, Y + 1, Z), "Runaway");
        TrainFixtures.Watcher watcher = new TrainFixtures.Watcher(level);
        try {
            // Speed is set on each of 20 ticks so the car is moving when it is derailed.
            for (int i = 0; i < 20; i++) {
                train.setSpeed(0.5);
                TestServer.tick(1);
            }
            ServerSubLevel body = SubLevelData.resolve(level, train.car().subLevelId());
            // The watcher stands above the body's current x, looking down, where the derail
            // command finds the car named in its reply.
            watcher.moveTo(SubLevelData.position(body).x, Y + 6, Z + .5, 0f, 90f);
            assertEquals("Derailed Runaway", watcher.run("/dbgloco derail").get(0));
            // A speed above 5 confirms the body left the rails still moving fast.
            assertTrue(SubLevelData.linearVelocity(body).length() > 5, "it left the rails running");

            // Up to 100 ticks for the body to settle, with 0.01 as the at-rest threshold.
            for (int i = 0; i < 100 && !SubLevelData.atRest(body, 0.01); i++) TestServer.tick(1);
            assertTrue(SubLevelData.atRest(body, 0.01), "the track under it brought it to rest");

            // Up to 200 more ticks for the train, now resting over the track, to be rerailed.
            for (int i = 0; i < 200 && train.isDerailed(); i++) TestServer.tick(1);
            assertFalse(train.isDerailed(), "at rest over the track, it was put back on the rails");
        } finally {
            // The watcher was never added to the player list, so discarding it is all the cleanup
            // it needs.
            watcher.discard();
            clearTrackRow(train, X0, X0 + 60, Y, Z);
        }
    }
}
