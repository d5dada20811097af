/*
 * Lays a straight track row, places a station on it and names it "Harbour" by delivering the
 * station edit packet with a player as sender, before any schedule exists. A cab is then built and
 * handed to a conductor, who clicks it with a one-stop schedule that goes through that name. The
 * test ticks the server until the schedule runtime reports completion or 600 ticks pass. The
 * finally block has the conductor leave, drops the schedule, clears the track row and removes the
 * station block, so the level is restored whether the assertion passes or fails.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.forgetSchedule;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.target;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.station.StationEditPacket;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** A player names a station from its screen (the station edit packet); a schedule then finds it by that name. */
class StationNameTest {
    private static final int Y = 100;
    private static final int Z = 1780;
    private static final int X0 = 12000;
    private static final int X1 = 12120;

    @Test
    void aStationNamedThroughItsEditPacketIsTheStopAScheduleNames() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // The station stands one block off the row in z and 40 blocks in from X0; target returns
        // the position that is named below and set to air in clean-up.
        BlockPos stationPos = target(level, new BlockPos(X0 + 40, Y, Z + 1), AllBlocks.TRACK_STATION.get().defaultBlockState());
        TestServer.tick(2);

        SableTrain train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Naming Local");
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        try {
            // The packet goes out with the conductor's player as its sender, so the name is set
            // through the same handler a player's station screen reaches. The one tick after it
            // lets the rename take effect before the schedule is handed over.
            NetworkRegistry.deliver(true, StationEditPacket.configure(stationPos, "Harbour"), conductor.player());
            TestServer.tick(1);
            Cabs.linkSteering(train);
            // One stop, through the waypoint "Harbour"; with no station of that name the cab is given back at once.
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("railways:waypoint_destination", "Harbour"))));
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            // Capped at 600 ticks, so a train that never finds the station fails the assertion
            // instead of hanging the test.
            for (int i = 0; i < 600 && !runtime.completed; i++) TestServer.tick(1);
            assertTrue(runtime.completed, "the train ran through the station it was named for");
        } finally {
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
