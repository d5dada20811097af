/*
 * Builds a scheduled cab on a long straight track with two named stations and sets it heading east
 * for Terminus. A player only watches and issues commands, so nothing holds the train's chunks,
 * and the train turns into a moving ghost. The test then stops or clears the schedule by command
 * and checks that the ghost brakes to a standstill and stays put. Finally the watcher is made a
 * real listed player beside it, and the train must take its body back on the track, at rest,
 * within 8 blocks of where it stopped. Everything built is torn down in finally, in reverse order.
 */
package com.rallarel.loconautics.content.schedule;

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

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A scheduled ghost whose schedule is paused or cleared by command comes to rest, and takes its
 * body back at rest. The line runs on past where a ghost left cruising would be by the checks.
 */
class PausedGhostTest {
    /**
     * Track height, well above ground level, with a row of 3400 blocks from X0 to X1, so the
     * ghost's run stays on track for the whole test.
     */
    private static final int Y = 100;
    private static final int X0 = 30000;
    private static final int X1 = 33400;

    /**
     * Each case gives the command word, the word it must answer with, and its own z row, so the
     * two runs never share track.
     */
    @ParameterizedTest
    @CsvSource({"stop, paused, 6500", "clear, cleared, 6900"})
    void aGhostWhoseScheduleIsStoppedComesToRestAndTakesItsBodyBackAtRest(String command, String answer, int z) {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, z);
        // Both stations sit one block off the rail (z + 1): Far Field 10 blocks in from the west
        // end, Terminus 50 blocks short of the east end.
        BlockPos farField = new BlockPos(X0 + 10, Y, z + 1), terminus = new BlockPos(X1 - 50, Y, z + 1);
        station(level, farField, "Far Field");
        station(level, terminus, "Terminus");
        // The cab is built 40 blocks in from the west end, one block above the rail, facing east.
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 40, Y + 1, z), Direction.EAST, UUID.randomUUID(), "Paused Express");
        Cabs.linkSteering(train);
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        // The watcher can issue commands but is not in the player list yet, so it keeps no chunks
        // loaded until placeNewPlayer is called.
        TrainFixtures.Watcher watcher = new TrainFixtures.Watcher(level);
        try {
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("create:destination", "Far Field"),
                    entry("create:destination", "Terminus"))));
            // Past Far Field, the train sets out east for Terminus; a player looking down at it selects it.
            SableScheduleRuntime.get(train.id()).currentEntry = 1;
            // Six blocks above the train with pitch 90, looking straight down, so "select" picks
            // this train.
            watcher.moveTo(X0 + 40.5, Y + 6, z + .5, 0f, 90f);
            assertEquals(List.of("[loco] selected train " + LogFormat.shortId(train.id())), watcher.run("/dbgloco schedule select"));

            // Nothing holds its chunks: it runs on as a ghost, and its schedule is stopped or cleared.
            for (int i = 0; i < ServerChunkCache.UNLOAD_DELAY + 600 && !train.isGhost(); i++) TestServer.tick(1);
            // A speed above 0.5 means the ghost is still cruising, so the braking that follows
            // starts from speed.
            assertTrue(train.isGhost() && train.speed() > 0.5, "a ghost on its way: " + train.speed());
            assertEquals(List.of("[loco] schedule " + answer), watcher.run("/dbgloco schedule " + command));
            // It slows from its cruise at the ghost's braking rate.
            TestServer.tick(800);
            // The position is taken after 800 ticks of braking; 100 more ticks must leave both the
            // speed and this position unchanged, within 0.01.
            double x = TrainResidency.railCursor(train.car()).x;
            TestServer.tick(100);
            assertEquals(0, train.speed(), 1e-6, "the ghost came to rest");
            assertTrue(train.isGhost(), "nobody near: still a ghost");
            assertEquals(x, TrainResidency.railCursor(train.car()).x, 0.01, "and stays put");

            // The player walks up beside it: its body comes back, standing.
            watcher.moveTo(x, Y + 2, z + 2.5, 0f, 0f);
            // Joining the player list makes the watcher a real player, which loads chunks around
            // it; that is what wakes the ghost.
            TestServer.server().getPlayerList().placeNewPlayer(watcher);
            // Allows up to 100 ticks for the body to return.
            for (int i = 0; i < 100 && train.isGhost(); i++) TestServer.tick(1);
            assertFalse(train.isGhost(), "it took its body back beside the player");
            TestServer.tick(100);
            assertFalse(train.isDerailed(), "on the track");
            assertEquals(0, train.speed(), 1e-3, "at rest");
            // The body may end up a little away from the ghost's cursor, so the match allows 8
            // blocks.
            assertEquals(x, SubLevelData.position(SableTrainSpawner.carBody(train)).x, 8, "where the ghost stopped");
        } finally {
            // The watcher leaves the player list first, so no player holds chunks while the rest
            // is taken down.
            TestServer.server().getPlayerList().remove(watcher);
            watcher.discard();
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, z);
            level.setBlock(farField, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(terminus, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
