/*
 * Runs a conductor-driven cab on a one-entry, non-looping schedule and checks that the train stops
 * near where the schedule ended. Both tests share endsStopped, which ends the run in one of two
 * ways: the schedule completes past the waypoint, or the conductor is handed an empty hand while
 * the train runs. The try/finally block releases the conductor, the schedule, the track and the
 * station whether the assertions pass or fail.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Every end of a conductor's schedule hands the cab back in neutral, so the train stops where the schedule ended. */
class ScheduleEndTest {
    /**
     * A row of its own, x 12000..12120 at z 1740, apart from the other schedule tests' rows.
     */
    private static final int Y = 100;
    private static final int Z = 1740;
    private static final int X0 = 12000;
    private static final int X1 = 12120;

    @Test
    void aScheduleCompletedPastItsLastWaypointLeavesTheTrainStopped() {
        endsStopped(false);
    }

    @Test
    void aConductorRelievedWithAnEmptyHandLeavesTheTrainStopped() {
        endsStopped(true);
    }

    /** Runs a cab under a conductor through the waypoint "Halfway", its last stop, or relieves the conductor on the way. */
    private static void endsStopped(boolean relieve) {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // The station block sits one block off the track's z, 40 blocks in from the west end.
        BlockPos stationPos = new BlockPos(X0 + 40, Y, Z + 1);
        station(level, stationPos, "Halfway");

        // The cab starts 10 blocks in, 30 blocks west of the "Halfway" station.
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Ending Local");
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        try {
            AnalogControllerBlockEntity controller = Cabs.linkSteering(train);
            // One stop, through the waypoint "Halfway" without stopping; the schedule does not loop.
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("railways:waypoint_destination", "Halfway"))));
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());

            // When relieving, the run ends once the train is going faster than 0.1; otherwise it
            // ends when the runtime marks the schedule completed.
            BooleanSupplier ended = relieve ? () -> train.speed() > 0.1 : () -> runtime.completed;
            double running = 0;
            // running holds the speed read before each tick, so when the loop exits it is the
            // speed just before the end was seen; 600 ticks bound the wait.
            for (int i = 0; i < 600 && !ended.getAsBoolean(); i++) {
                running = train.speed();
                TestServer.tick(1);
            }
            // When relieving, the speed is read again just before the empty-hand click, so running
            // is the speed at the moment the conductor is relieved.
            if (relieve) {
                running = train.speed();
                Cabs.click(level, conductor.player(), ItemStack.EMPTY);
            }
            // The end must have happened while the train was still moving at more than 0.1; a
            // train already stopped would make the stop check meaningless.
            assertTrue(ended.getAsBoolean() && running > 0.1, "ended while running: " + running);
            // The x position at the end is the reference the stop is measured from.
            double endedAt = x(train);
            Cabs.assertStoppedWithinAFewBlocks(controller, train, endedAt);
        } finally {
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
