/*
 * Two tests show the mod's trains and schedules carrying on after chunks that nothing holds
 * unload. In the first, a train stands at a station with a schedule whose first wait is
 * create:unloaded. Once the station's chunk unloads, the train becomes a ghost and its schedule
 * moves on to the next entry. In the second, a car forced into ghost state keeps running along
 * unloaded track and gets its body back where a watcher holds the chunks. Each test clears its
 * schedule, track, blocks and players in finally.
 */
package com.rallarel.loconautics.host;

import static com.rallarel.loconautics.ScheduleFixtures.forgetSchedule;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.stop;
import static com.rallarel.loconautics.ScheduleFixtures.waitingAtTheFirstStop;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.station;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.ScheduleProgressStore;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Chunks that nothing holds unload, and the mod's trains and schedules go on without them. */
class ChunkUnloadTest {
    private static final int Y = 100;

    @Test
    void aStopWaitingForItsStationToUnloadDepartsOnceTheStationChunkUnloads() {
        ServerLevel level = TestServer.level();
        // Rows at z 2600 and 2700 keep the two tests, and GroundContactTest at 2800, on separate
        // track.
        int x0 = 14000, z = 2600;
        layTrack(x0, x0 + 60, Y, z);
        // The station sits one block beside the track, 20 blocks in, level with where the car is
        // built, so the car stands at it.
        BlockPos stationPos = new BlockPos(x0 + 20, Y, z + 1);
        StationBlockEntity station = station(level, stationPos, "Quarry");
        SableTrain train = TrainFixtures.car(level, new BlockPos(x0 + 20, Y + 1, z), "Quarry Local");
        try {
            // Standing at the Quarry, waiting for the station's chunk to unload, then on to the Mill.
            train.setCurrentStation(station.getStation());
            ScheduleProgressStore store = ScheduleProgressStore.get(TestServer.server());
            // Two entries: wait at Quarry with the create:unloaded condition, then go on to Mill.
            store.putSchedule(train.id(), schedule(stop("Quarry", "create:unloaded", new CompoundTag()),
                    stop("Mill", "create:powered", new CompoundTag())));
            // Progress starts as already waiting at the first stop, so the runtime starts with the
            // wait.
            store.putProgress(train.id(), waitingAtTheFirstStop(new CompoundTag()));

            // Forty ticks let the runtime attach to the car, while the freshly touched station
            // chunk is still loaded.
            TestServer.tick(40);
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            assertNotNull(runtime, "the schedule runs on the car");
            assertEquals(0, runtime.currentEntry, "the station is loaded: the train waits");
            // The loop stops early once the entry moves on, and gives up after UNLOAD_DELAY plus
            // 100 ticks, leaving the assertions below to report what didn't happen.
            for (int i = 0; i < ServerChunkCache.UNLOAD_DELAY + 100 && runtime.currentEntry == 0; i++) TestServer.tick(1);
            assertFalse(level.isLoaded(stationPos), "nothing held the station's chunk");
            assertTrue(train.isGhost(), "the car's body went into storage with its chunk");
            assertEquals(1, runtime.currentEntry, "the wait was met and the train left for the Mill");
        } finally {
            // The schedule is forgotten first, so the store holds nothing for this car in later
            // tests.
            forgetSchedule(train);
            clearTrackRow(train, x0, x0 + 60, Y, z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aForcedGhostRunsOnThroughUnloadedChunksAndComesBackNearAPlayer() {
        ServerLevel level = TestServer.level();
        // The line is 300 blocks long, so the watcher can stand far from where the car starts.
        int x0 = 14000, z = 2700, x1 = x0 + 300;
        layTrack(x0, x1, Y, z);
        SableTrain train = TrainFixtures.car(level, new BlockPos(x0 + 10, Y + 1, z), "Ghost Local");
        TrainFixtures.Watcher watcher = new TrainFixtures.Watcher(level);
        watcher.moveTo(x0 + 10.5, Y + 6, z + .5, 0f, 90f);
        TestServer.server().getPlayerList().placeNewPlayer(watcher);
        try {
            // The body id is kept so the body can be found again after it is stored and restored.
            UUID body = train.car().subLevelId();
            assertTrue(watcher.run("/dbgloco ghost force").get(0).endsWith("body pushed to the holding chunk, it should be a ghost now"));
            // The watcher walks to the far end of the line, sixteen chunks on, before the next tick.
            watcher.moveTo(x1 - 20.5, Y + 2, z + .5, 0f, 0f);
            TestServer.tick(1);
            assertTrue(train.isGhost());
            assertFalse(level.isPositionEntityTicking(new BlockPos(x0 + 10, Y, z)), "nothing holds the chunks where it stands");
            // Standing there, its chunks unload after a while.
            TestServer.tick(ServerChunkCache.UNLOAD_DELAY + 20);
            assertFalse(level.isLoaded(new BlockPos(x0 + 10, Y, z)));

            for (int i = 0; i < 60; i++) {
                // Target speed is set on every tick of the run, so the ghost keeps moving along
                // the line.
                train.setTargetSpeed(0.8);
                TestServer.tick(1);
            }
            assertTrue(train.isGhost(), "it runs on as a ghost");
            // A null result means the body is not in the level's container, so it is still stored.
            assertNull(SubLevelContainer.getContainer(level).getSubLevel(body), "its body stays stored");
            // The rail cursor gives the ghost's position along the line, and the chunk there is
            // not loaded.
            assertFalse(level.isLoaded(BlockPos.containing(TrainResidency.railCursor(train.car()).x, Y, z)), "through unloaded chunks");
            // The ghost gets up to 600 more ticks to reach the watcher's loaded chunks and leave
            // ghost state.
            for (int i = 0; i < 600 && train.isGhost(); i++) {
                train.setTargetSpeed(0.8);
                TestServer.tick(1);
            }
            assertFalse(train.isGhost(), "the ghost came back where the watcher holds the chunks");
            double x = SubLevelData.position(SubLevelData.resolve(level, body)).x;
            // More than 100 blocks past x0 shows the body came back far from where it started at
            // x0 + 10.
            assertTrue(x - x0 > 100, "its body is back further down the line: " + x);
        } finally {
            // The watcher leaves the player list before the track and train are cleared.
            TestServer.server().getPlayerList().remove(watcher);
            watcher.discard();
            clearTrackRow(train, x0, x1, Y, z);
        }
    }
}
