/*
 * Runs two dedicated servers, one after the other, over the same temporary world. The first server
 * lays a track, places a one-car train partway through a wait at a stop, and records the body's id
 * and position. The second server must read the track and the train back. With no player near, the
 * train must run as a ghost and finish its wait from the saved count. Once a player arrives, the
 * body must come back live near where it stood, with its bogey at the plot centre.
 */
package com.rallarel.loconautics.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A world stopped and started again keeps its blocks, its trains' bodies and their schedules. */
class WorldRestartTest {
    private static final int X0 = 200;
    private static final int Y = 70;
    private static final int Z = 300;
    /** A ten-second wait at the stop: 200 ticks, of which 150 were counted before the save. */
    private static final int WAIT_TICKS = 200;
    /**
     * Ticks of the wait already counted when the first server stops.
     */
    private static final int COUNTED = 150;

    @Test
    void aTrainAndItsScheduleComeBackAfterAStopAndAStartOverTheSameWorld() throws IOException {
        TestServer.get(); // the mods load once per process
        Path world = Files.createTempDirectory("loconautics-restart");
        UUID trainId;
        UUID bodyId;
        Vector3d bodyAt;
        DedicatedServer first = DedicatedServer.start(ModLoader.get(), world);
        try {
            ServerLevel level = first.server().overworld();
            TrainFixtures.layTrack(level, X0, X0 + 30, Y, Z);
            // One tick after the track is laid, before the car is placed on it.
            first.tick(() -> true);
            SableTrain train = TrainFixtures.car(level, new BlockPos(X0 + 10, Y + 1, Z), "Sleeper");
            trainId = train.id();
            // Kept so the body can be resolved by id after the restart.
            bodyId = train.car().subLevelId();
            // Waiting at the Depot for ten seconds, most of it counted, then the schedule ends.
            ScheduleFixtures.waitingAtTheDepot(first.server(), trainId, WAIT_TICKS / 20, COUNTED);
            for (int i = 0; i < 40; i++) first.tick(() -> true);
            assertFalse(SableScheduleRuntime.get(trainId).completed, "still waiting (no cab to run it) when the server stops");
            // The position is copied into a new vector, so the value survives after the first
            // server stops.
            bodyAt = new Vector3d(SubLevelData.position(SubLevelData.resolve(level, bodyId)));
        } finally {
            first.stop();
        }

        DedicatedServer second = DedicatedServer.start(ModLoader.get(), world);
        try {
            ServerLevel level = second.server().overworld();
            assertTrue(level.getBlockState(new BlockPos(X0 + 30, Y, Z)).is(AllBlocks.TRACK.get()), "the track was read back");
            SableTrain back = SableTrainRegistry.get(trainId);
            assertNotNull(back, "the train was read back");
            assertSame(level, back.level());
            assertEquals("Sleeper", back.name());

            // Nothing holds its chunks: it runs as a ghost, and its wait goes on from the time counted before the stop.
            int ticks = 0;
            // Ticks until the schedule runtime exists and has completed, for at most 200 ticks.
            for (; ticks < WAIT_TICKS && (SableScheduleRuntime.get(trainId) == null || !SableScheduleRuntime.get(trainId).completed); ticks++)
                second.tick(() -> true);
            assertTrue(back.isGhost());
            assertTrue(SableScheduleRuntime.get(trainId).completed, "the schedule ran on from its saved stop");
            // The limit is 200 − 150 + 20 = 70: the 50 ticks left of the wait plus 20 to spare. A
            // wait that restarted from zero would need about 200 ticks and fail here.
            assertTrue(ticks < WAIT_TICKS - COUNTED + 20, "the wait went on from the time counted: " + ticks);

            // A player comes to the train: its chunks tick, and the body comes out of storage where it stood.
            ServerPlayer player = new ServerPlayer(second.server(), level, new GameProfile(UUID.randomUUID(), "sleeper"));
            // The player stands two blocks east of where the car was placed, close enough to bring
            // the body's chunks back into ticking.
            player.moveTo(X0 + 12, Y + 1, Z + 3, 0f, 0f);
            second.server().getPlayerList().placeNewPlayer(player);
            // Ticks until the train is no longer a ghost, for at most 100 ticks.
            for (int i = 0; i < 100 && back.isGhost(); i++) second.tick(() -> true);
            assertFalse(back.isGhost(), "the body is live again");
            ServerSubLevel body = SubLevelData.resolve(level, bodyId);
            assertNotNull(body);
            // The body's x position must be within half a block of where it was before the stop.
            assertEquals(bodyAt.x, SubLevelData.position(body).x, 0.5);
            assertTrue(level.getBlockState(body.getPlot().getCenterBlock()).is(AllBlocks.SMALL_BOGEY.get()), "with its bogey");
        } finally {
            // After the second server stops, the lifecycle hooks are pointed back at the shared
            // test server for the tests that follow.
            second.stop();
            ServerLifecycleHooks.handleServerAboutToStart(TestServer.server());
        }
    }
}
