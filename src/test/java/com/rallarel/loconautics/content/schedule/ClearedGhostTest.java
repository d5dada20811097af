package com.rallarel.loconautics.content.schedule;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.forgetSchedule;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.station;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A scheduled ghost whose schedule is cleared by command comes to rest. */
class ClearedGhostTest {
    private static final int Y = 100;
    private static final int Z = 6900;
    private static final int X0 = 36000;
    private static final int X1 = 39400;

    @Test
    void aGhostWhoseScheduleIsClearedComesToRest() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos farField = new BlockPos(X0 + 10, Y, Z + 1), terminus = new BlockPos(X1 - 50, Y, Z + 1);
        station(level, farField, "Far Field");
        station(level, terminus, "Terminus");
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 40, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Cleared Express");
        Cabs.linkSteering(train);
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        TrainFixtures.Watcher watcher = new TrainFixtures.Watcher(level);
        try {
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("create:destination", "Far Field"),
                    entry("create:destination", "Terminus"))));
            // Past Far Field, the train sets out east for Terminus; a player looking down at it selects it.
            SableScheduleRuntime.get(train.id()).currentEntry = 1;
            watcher.moveTo(X0 + 40.5, Y + 6, Z + .5, 0f, 90f);
            assertEquals(List.of("[loco] selected train " + LogFormat.shortId(train.id())), watcher.run("/dbgloco schedule select"));

            // Nothing holds its chunks: it runs on as a ghost, and its schedule is cleared.
            for (int i = 0; i < ServerChunkCache.UNLOAD_DELAY + 600 && !train.isGhost(); i++) TestServer.tick(1);
            assertTrue(train.isGhost() && train.speed() > 0.5, "a ghost on its way: " + train.speed());
            assertEquals(List.of("[loco] schedule cleared"), watcher.run("/dbgloco schedule clear"));
            TestServer.tick(800);
            double x = TrainResidency.railCursor(train.car()).x;
            TestServer.tick(100);
            assertEquals(0, train.speed(), 1e-6, "the ghost came to rest at " + x);
            assertEquals(x, TrainResidency.railCursor(train.car()).x, 0.01, "and stays put");
        } finally {
            watcher.discard();
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(farField, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(terminus, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
