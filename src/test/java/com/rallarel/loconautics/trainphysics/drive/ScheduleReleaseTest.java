/*
 * Gives a conductor a two-entry schedule: through the "Halfway" waypoint, then to a station named
 * "Nowhere" that no track reaches. The test checks that, once past the waypoint with no path
 * onward, the analog controller drops schedule control while the train is moving. It then requires
 * the train to stop within a few blocks of where control was given back. The finally block
 * releases the conductor, the schedule, the track and the station.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.forgetSchedule;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.station;
import static com.rallarel.loconautics.trainphysics.drive.Cabs.x;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A conductor's schedule whose next stop has no path gives the cab back, and the train stops where it did. */
class ScheduleReleaseTest {
    private static final int Y = 100;
    /**
     * A row of its own, x 12000..12100 at z 1700.
     */
    private static final int Z = 1700;
    private static final int X0 = 12000;
    private static final int X1 = 12100;

    @Test
    void aScheduleWithNoPathAheadReleasesTheCabAndTheTrainStopsThere() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // "Halfway" stands 40 blocks in; no block is ever named "Nowhere", so the second entry has
        // no path.
        BlockPos stationPos = new BlockPos(X0 + 40, Y, Z + 1);
        station(level, stationPos, "Halfway");

        BlockPos bogey = new BlockPos(X0 + 10, Y + 1, Z);
        SableTrain train = Cabs.build(level, bogey, Direction.EAST, UUID.randomUUID(), "Released Local");
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        try {
            // Through the waypoint without stopping, then on to a station no track leads to.
            ItemStack schedule = scheduleItem(schedule(entry("railways:waypoint_destination", "Halfway"),
                    entry("create:destination", "Nowhere")));
            // The steering link must be in place before the schedule item is handed over.
            AnalogControllerBlockEntity controller = Cabs.linkSteering(train);
            Cabs.click(level, conductor.player(), schedule);
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());

            // Ticks until the runtime has moved past entry 0 and the controller has stopped being
            // schedule-controlled, up to 600 ticks.
            for (int i = 0; i < 600 && (runtime.currentEntry == 0 || controller.isScheduleControlled()); i++) TestServer.tick(1);
            // Checks that the release comes from the second entry, not from a failure on the
            // first.
            assertEquals(1, runtime.currentEntry, "past the waypoint");
            assertFalse(controller.isScheduleControlled(), "the cab is given back");
            // The speed and x position are read right after the release, before any further tick.
            double speed = train.speed(), released = x(train);
            assertTrue(speed > 0.1, "it was running when released: " + speed);
            Cabs.assertStoppedWithinAFewBlocks(controller, train, released);
        } finally {
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
