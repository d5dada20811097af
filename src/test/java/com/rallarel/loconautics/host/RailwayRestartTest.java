/*
 * Runs two dedicated servers, one after the other, over the same temporary world. The first server
 * lays a straight track, places a station named Depot and two signals, and sets a car stopped at
 * the station partway through a wait. The second server must read the track graph back from disk,
 * as a new object with the same id, together with the station's name, each signal's group ids in
 * order, and the train on that graph. The train must still be stopped at the Depot with its
 * schedule unfinished.
 */
package com.rallarel.loconautics.host;

import static com.rallarel.loconautics.TrainFixtures.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

/** A server started on a world reads the railway saved with it: its track graphs, stations, signals and their groups. */
class RailwayRestartTest {
    /**
     * The track runs along z = Z at height Y, from X0 to X0 + 60.
     */
    private static final int X0 = 400;
    private static final int Y = 70;
    private static final int Z = 500;

    @Test
    void aTrainWaitingAtItsStationIsBackOnTheSavedTrackStillStoppedThere() throws IOException {
        TestServer.get(); // the mods load once per process
        Path world = Files.createTempDirectory("loconautics-railway");
        UUID trainId, stationId;
        TrackGraph before;
        List<UUID> signals = new ArrayList<>(), groupsBefore = new ArrayList<>();
        DedicatedServer first = DedicatedServer.start(ModLoader.get(), world);
        try {
            ServerLevel level = first.server().overworld();
            // Laid from the far end, so reading the signals back one by one would hand their groups round anew.
            for (int x = X0 + 60; x >= X0; x--)
                level.setBlock(new BlockPos(x, Y, Z), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
            // One tick after the track is laid, before the station and signals are placed on it.
            first.tick(() -> true);
            // The station goes beside the track at X0 + 20, where the car is placed below.
            BlockPos stationPos = target(level, new BlockPos(X0 + 20, Y, Z + 1), AllBlocks.TRACK_STATION.get().defaultBlockState());
            // The signals stand at X0 + 35 and X0 + 45, both east of the station.
            List<BlockPos> signalPos = List.of(target(level, new BlockPos(X0 + 35, Y, Z + 1), AllBlocks.TRACK_SIGNAL.get().defaultBlockState()),
                target(level, new BlockPos(X0 + 45, Y, Z + 1), AllBlocks.TRACK_SIGNAL.get().defaultBlockState()));
            // Two ticks before the station and signals are read back from their block entities.
            for (int i = 0; i < 2; i++) first.tick(() -> true);
            StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(stationPos);
            // The name is set here so it can be checked after the restart.
            station.getStation().name = "Depot";
            stationId = station.getStation().getId();
            for (BlockPos pos : signalPos) {
                SignalBoundary signal = ((SignalBlockEntity) level.getBlockEntity(pos)).getSignal();
                signals.add(signal.getId());
                // Each signal adds its two groups, first then second, so the list holds four ids
                // in a fixed order.
                groupsBefore.addAll(List.of(signal.groups.getFirst(), signal.groups.getSecond()));
            }

            // The car is placed at the station's x, on the track.
            SableTrain train = TrainFixtures.car(level, new BlockPos(X0 + 20, Y + 1, Z), "Sleeper");
            trainId = train.id();
            train.setCurrentStation(station.getStation());
            // Kept so the graph read back by the second server can be compared by id and by
            // identity.
            before = train.car().carriage().graph();
            // Waiting at the Depot for ten seconds, 150 of its 200 ticks counted, then the schedule ends.
            ScheduleFixtures.waitingAtTheDepot(first.server(), trainId, 10, 150);
            // The server runs forty ticks with the train waiting before it stops.
            for (int i = 0; i < 40; i++) first.tick(() -> true);
        } finally {
            first.stop();
        }

        DedicatedServer second = DedicatedServer.start(ModLoader.get(), world);
        try {
            // The same graph id, now looked up in the second server's railway data.
            TrackGraph graph = Create.RAILWAYS.trackNetworks.get(before.id);
            assertNotNull(graph, "the graph was read back");
            assertNotSame(before, graph, "from the world, not from what the first server left in memory");
            // Exactly one network, so reading back neither split the track nor left an extra copy
            // of it.
            assertEquals(1, Create.RAILWAYS.trackNetworks.size());
            assertEquals("Depot", graph.getPoint(EdgePointType.STATION, stationId).name);
            List<UUID> groups = new ArrayList<>();
            for (UUID id : signals) {
                SignalBoundary signal = graph.getPoint(EdgePointType.SIGNAL, id);
                groups.addAll(List.of(signal.groups.getFirst(), signal.groups.getSecond()));
            }
            // The lists are compared in order, so each side of each signal must keep its exact
            // group id.
            assertEquals(groupsBefore, groups, "the signals keep their groups");
            // The groups also exist in the railway's group table, not only on the signals.
            assertTrue(Create.RAILWAYS.signalEdgeGroups.keySet().containsAll(groupsBefore));

            SableTrain back = SableTrainRegistry.get(trainId);
            assertNotNull(back);
            assertFalse(back.isDerailed(), "the train is on its track");
            // The train is on the graph that was read back, not on the first server's object.
            assertSame(graph, back.car().carriage().graph());
            // Still stopped at the Depot, as before the stop (the station holds its chunks), and its schedule is read
            // back: its wait is held, as before the stop, while no cab runs it.
            for (int i = 0; i < 40; i++)
                second.tick(() -> true);
            assertEquals(SableTrain.StationState.STOPPED, back.stationState());
            assertEquals(stationId, back.stoppedAt().getId());
            // completed is still false, so the wait did not run out during these forty ticks.
            assertFalse(SableScheduleRuntime.get(trainId).completed);
        } finally {
            // After the second server stops, the lifecycle hooks are pointed back at the shared
            // test server for the tests that follow.
            second.stop();
            ServerLifecycleHooks.handleServerAboutToStart(TestServer.server());
        }
    }
}
