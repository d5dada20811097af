/*
 * Lays a 2400-block row with Far Field near its west end and Terminus 50 blocks from its east end.
 * A cab is scheduled Far Field, Terminus, Nowhere, and its schedule is moved straight to the
 * Terminus entry. Over 3000 ticks each step checks that the rail cursor never runs back west and
 * notes whether the train ever went ghost. At the end it must still be a ghost, stopped within 3
 * blocks of Terminus. A player placed beside it must bring the body back within 100 ticks, with
 * the lever out of schedule control and the train standing where it is. The finally block removes
 * the walker, conductor, schedule, track and both station blocks.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.forgetSchedule;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.station;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * A scheduled train that turns ghost on its way (its rotation turning, nobody near) runs on along
 * its route, a long straight run of one edge, to its stop, never back, where its schedule ends
 * (no track leads to the next), and takes its body back beside a player with the lever handed back
 * in neutral.
 */
class GhostLegTest {
    private static final int Y = 100;
    private static final int Z = 5700;
    private static final int X0 = 30000;
    /**
     * The row runs 2400 blocks, long enough that the chunks behind the train unload during the
     * run.
     */
    private static final int X1 = 32400;

    @Test
    void aGhostOnItsWayRunsOnToItsStopAndTakesItsBodyBackBesideAPlayer() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos farField = new BlockPos(X0 + 10, Y, Z + 1), terminus = new BlockPos(X1 - 50, Y, Z + 1);
        station(level, farField, "Far Field");
        station(level, terminus, "Terminus");
        // Starts at X0+40, already east of Far Field and facing toward Terminus.
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 40, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Far Express");
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        ServerPlayer walker = new ServerPlayer(TestServer.server(), level, new GameProfile(UUID.randomUUID(), "walker"));
        try {
            Cabs.linkSteering(train);
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("create:destination", "Far Field"),
                    entry("create:destination", "Terminus"), entry("create:destination", "Nowhere"))));
            // Past Far Field, the train sets out east for Terminus; its chunks unload behind it
            // on the way, and it runs on as a ghost.
            SableScheduleRuntime.get(train.id()).currentEntry = 1;
            double last = TrainResidency.railCursor(train.car()).x;
            boolean ghosted = false;
            for (int i = 0; i < 3000; i++) {
                TestServer.tick(1);
                double x = TrainResidency.railCursor(train.car()).x;
                assertTrue(x >= last - 0.05, "never west: " + last + " to " + x);
                last = x;
                // The or-assignment keeps any tick at which the train was a ghost; the check below
                // also requires it to be a ghost at the end.
                ghosted |= train.isGhost();
            }
            assertTrue(ghosted && train.isGhost(), "its body went with its chunks");
            assertEquals(0, train.speed(), 1e-6, "stopped");
            // Three blocks of tolerance either side of the Terminus block x.
            assertEquals(terminus.getX(), last, 3, "at Terminus");

            // Placed at the train's last x, two blocks up and 2.5 blocks south of the row, as in
            // the restart test.
            walker.moveTo(last, Y + 2, Z + 2.5, 0f, 0f);
            TestServer.server().getPlayerList().placeNewPlayer(walker);
            for (int i = 0; i < 100 && train.isGhost(); i++) TestServer.tick(1);
            assertFalse(train.isGhost(), "it took its body back beside a player");
            assertFalse(Cabs.controller(train).isScheduleControlled(), "the lever is given back");
            Cabs.assertStoppedWithinAFewBlocks(Cabs.controller(train), train, Cabs.x(train));
        } finally {
            // The walker is taken off the player list before being discarded, then the rest of the
            // scene is cleared.
            TestServer.server().getPlayerList().remove(walker);
            walker.discard();
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(farField, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(terminus, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
