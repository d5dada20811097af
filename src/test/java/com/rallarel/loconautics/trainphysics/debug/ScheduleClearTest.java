/*
 * Checks that the debug command which clears a schedule ends schedule control of a train for good.
 * A cab runs east toward a station after a dispatcher hands its seated conductor a schedule
 * through a real interaction packet. An inspector above the car then selects the train and clears
 * its schedule. After forty more ticks the test requires that no schedule runtime has come back
 * and that the cab controller is no longer schedule-driven. The finally block always takes the
 * players, the schedule, the track and the station out of the shared level, so later tests start
 * clean.
 */
package com.rallarel.loconautics.trainphysics.debug;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.forgetSchedule;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.station;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** {@code /dbgloco schedule clear} takes a running schedule off the selected train for good. */
class ScheduleClearTest {
    /**
     * Each test class in these files lays its track on its own Z row and X span of the shared
     * server level, so runs cannot meet each other's trains.
     */
    private static final int Y = 100;
    private static final int Z = 6300;
    private static final int X0 = 33000;
    private static final int X1 = 33200;

    @Test
    void aClearedScheduleDoesNotComeBackAndTheLeverIsFree() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // The station stands one block beside the track, 180 blocks east of the track start and
        // 170 blocks ahead of the bogey, so the train is still under way when it is cleared.
        BlockPos stationPos = new BlockPos(X0 + 180, Y, Z + 1);
        station(level, stationPos, "Terminus");
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Cleared Local");
        // Linking the steering levers to the bearing axle has to happen before the schedule is
        // handed over, since a schedule asks this of a locomotive.
        AnalogControllerBlockEntity controller = Cabs.linkSteering(train);
        Cabs.Conductor seated = Cabs.conductor(level, train);
        FakePlayer conductor = seated.player();
        // The dispatcher is a Driver placed in the player list and so has a connection, unlike the
        // plain FakePlayer that Cabs.click uses, which lets the packet below be handled as if it
        // came from a client.
        Cabs.Driver dispatcher = Cabs.driver(level);
        try {
            // The dispatcher hands the conductor a schedule to Terminus, as the client's right click sends it.
            dispatcher.moveTo(conductor.getX(), conductor.getY(), conductor.getZ() + 1, 0, 0);
            dispatcher.setItemInHand(InteractionHand.MAIN_HAND, scheduleItem(schedule(entry("create:destination", "Terminus"))));
            // False means the dispatcher is not sneaking, and the vector is the point on the
            // conductor that was clicked.
            dispatcher.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(conductor, false, InteractionHand.MAIN_HAND, new Vec3(0, 1, 0)));
            // Waits at most 300 ticks and stops as soon as the train moves at 0.1 or faster, so a
            // slow start fails the assertion below and does not hang the test.
            for (int i = 0; i < 300 && train.speed() < 0.1; i++) TestServer.tick(1);
            assertTrue(controller.isScheduleControlled() && train.speed() >= 0.1, "under way to Terminus: " + train.speed());

            // A player above the car looks down at it, selects it and clears its schedule.
            TrainFixtures.Watcher inspector = new TrainFixtures.Watcher(level);
            // The inspector stands six blocks above the car body's current x, in the middle of the
            // track row, with pitch 90 so it looks straight down onto the car it selects.
            inspector.moveTo(SubLevelData.position(SableTrainSpawner.carBody(train)).x, Y + 6, Z + .5, 0f, 90f);
            inspector.run("/dbgloco schedule select");
            // The clear command acts on the train picked by select, and it must answer with
            // exactly one chat line.
            assertEquals(List.of("[loco] schedule cleared"), inspector.run("/dbgloco schedule clear"));
            // Forty ticks give any restore path time to bring the schedule back before the
            // assertions.
            TestServer.tick(40);
            assertNull(SableScheduleRuntime.get(train.id()), "no schedule came back");
            assertFalse(controller.isScheduleControlled(), "the lever is free");
        } finally {
            dispatcher.leave();
            seated.leave();
            // The schedule is forgotten before the track row is cleared, so nothing is left behind
            // for this train's id.
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
