/*
 * Drives cabs through the Lua API that computerOn builds on each cab. That API records every
 * "train_" event as "event argument" in a list. Each test ticks the server in bounded loops until
 * an expected event, schedule state or position is reached, and then asserts on the events, the
 * handle's state and the car's x position. Each test uses its own z row (Z, SCHEDULE_Z, REPARK_Z)
 * over the same x span. Every finally block shuts the API down, clears that row and removes the
 * station blocks, so the tests do not depend on each other's order.
 */
package com.rallarel.loconautics.compat.computercraft;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.station;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllItems;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.LuaException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * A computer on a cab parks it at a station, drives it on past, and parks it at the next: it hears it leave the first and arrive at the second.
 * A computer that takes control of a cab running a schedule leaves it standing at its stop through the stop's wait.
 * A new park ends the stop run and the park before it, and the computer hears the abandoned park.
 */
class ComputerParkThenDriveTest {
    /**
     * The track runs 160 blocks, from x 21000 to 21160. The three z rows are 40 apart, so the
     * trains of different tests never share track.
     */
    private static final int Y = 100, Z = 2260, X0 = 21000, X1 = 21160, SCHEDULE_Z = 2300, REPARK_Z = 2340;

    @Test
    void aCabParkedByItsComputerLeavesTheStopWhenTheComputerDrivesItOn() throws LuaException {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // The stations stand beside the track at Z + 1. The cab starts at X0 + 20, so X is 30
        // blocks ahead and Y is 90 blocks ahead.
        BlockPos x = new BlockPos(X0 + 50, Y, Z + 1), y = new BlockPos(X0 + 110, Y, Z + 1);
        station(level, x, "X");
        station(level, y, "Y");
        // Facing east means increasing x, toward both stations.
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 20, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Park Then Drive");
        List<String> heard = new ArrayList<>();
        LoconauticsLuaApi api = computerOn(level, train, heard);
        try {
            LoconauticsTrainPeripheral handle = api.getTrain();
            handle.parkAtStation("X");
            // Stops ticking as soon as the parked event is heard. After 1200 ticks the assertion
            // below reports what was heard.
            for (int i = 0; i < 1200 && !heard.contains("train_parked true"); i++) TestServer.tick(1);
            assertTrue(heard.contains("train_parked true") && "stopped".equals(handle.getStationState()) && "X".equals(handle.getStationName()),
                    "parked at X first: " + heard + ", " + handle.getStationState() + " at " + handle.getStationName());

            // The program takes the brake off and drives on past X, then parks at Y.
            double parked = x(train);
            // Releases the brake that parking left on before a target speed is set.
            handle.setBrakeScale(0);
            handle.setTargetSpeed(0.3);
            Set<String> namesBetween = new HashSet<>();
            // Drives until the car is 30 blocks past where it parked, or 600 ticks pass.
            for (int i = 0; i < 600 && x(train) < parked + 30; i++) {
                TestServer.tick(1);
                // Station names are collected only once the car is more than 5 blocks past the
                // parked position. String.valueOf records a null name as "null", so the set is
                // only empty if the car never got that far.
                if (x(train) > parked + 5) namesBetween.add(String.valueOf(handle.getStationName()));
            }
            double between = x(train);
            handle.parkAtStation("Y");
            // The first "train_parked true" came from X, so the wait is for a second one, from Y.
            for (int i = 0; i < 1200 && heard.stream().filter("train_parked true"::equals).count() < 2; i++) TestServer.tick(1);

            // assertAll runs every check and reports all failures together.
            assertAll(
                    () -> assertTrue(between > parked + 30, "driven on past X: from " + parked + " to " + between),
                    () -> assertTrue(heard.contains("train_departed X"), "hears it leave X: " + heard),
                    () -> assertTrue(heard.contains("train_arrived Y"), "hears it arrive at Y: " + heard),
                    () -> assertFalse(namesBetween.isEmpty() || namesBetween.contains("X"), "its station name between X and Y: " + namesBetween));
        } finally {
            api.shutdown();
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(x, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(y, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aComputerTakingControlOfAScheduledCabLeavesItWaitingAtItsStop() throws LuaException {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, SCHEDULE_Z);
        // Kiln is 40 blocks ahead of the cab's start at X0 + 20.
        BlockPos kiln = new BlockPos(X0 + 60, Y, SCHEDULE_Z + 1);
        station(level, kiln, "Kiln");
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 20, Y + 1, SCHEDULE_Z), Direction.EAST, UUID.randomUUID(), "Held At Kiln");
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        Cabs.Driver player = Cabs.driver(level);
        List<String> heard = new ArrayList<>();
        LoconauticsLuaApi api = computerOn(level, train, heard);
        try {
            // The player stamps the schedule at Kiln (a stop with its 5 s wait) and hands it to the conductor.
            ItemStack schedule = AllItems.SCHEDULE.asStack();
            player.setShiftKeyDown(true);
            ItemUseFixtures.useOn(player, schedule, kiln);
            Cabs.linkSteering(train);
            Cabs.click(level, conductor.player(), schedule);
            // The runtime's state field is read directly while ticking below.
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            LoconauticsTrainPeripheral handle = api.getTrain();

            // On the way the program takes control, which keeps the train's present (nonzero) target speed.
            double start = x(train);
            // Waits until the cab has moved 5 blocks, so control is taken while the schedule is
            // already moving it.
            for (int i = 0; i < 600 && x(train) < start + 5; i++) TestServer.tick(1);
            handle.setManualControl(true);
            // POST_TRANSIT is the state the runtime reaches at the stop. The loop gives up after
            // 1200 ticks.
            for (int i = 0; i < 1200 && runtime.state != SableScheduleRuntime.State.POST_TRANSIT; i++) TestServer.tick(1);
            assertTrue(runtime.state == SableScheduleRuntime.State.POST_TRANSIT && heard.contains("train_arrived Kiln"),
                    "waits at Kiln: " + runtime.state + ", " + heard + ", at " + x(train));
            // 40 ticks is 2 seconds, well inside the stop's 5-second wait, so the cab must still
            // be standing at Kiln.
            TestServer.tick(40);

            assertAll(
                    () -> assertTrue("stopped".equals(handle.getStationState()) && "Kiln".equals(handle.getStationName()),
                            "still stopped at Kiln during its wait: " + handle.getStationState() + " at " + handle.getStationName()),
                    () -> assertFalse(heard.contains("train_departed Kiln"), "no departure heard during the wait: " + heard));
        } finally {
            api.shutdown();
            // The conductor and the player leave and the schedule is forgotten before the track
            // row is cleared.
            conductor.leave();
            player.leave();
            ScheduleFixtures.forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, SCHEDULE_Z);
            level.setBlock(kiln, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aNewParkEndsTheStopRunAndTheParkBeforeIt() throws LuaException {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, REPARK_Z);
        BlockPos siding = new BlockPos(X0 + 60, Y, REPARK_Z + 1);
        station(level, siding, "Siding");
        SableTrain train = Cabs.build(level, new BlockPos(X0 + 20, Y + 1, REPARK_Z), Direction.EAST, UUID.randomUUID(), "Parked Twice");
        List<String> heard = new ArrayList<>();
        LoconauticsLuaApi api = computerOn(level, train, heard);
        try {
            LoconauticsTrainPeripheral handle = api.getTrain();
            // Calls stop with no arguments. This IArguments reports a count of 0 and gives null
            // for any index.
            handle.stop(new IArguments() {
                @Override public int count() { return 0; }
                @Override public Object get(int index) { return null; }
            });
            handle.parkAtStation("Siding");
            // Read after the first park, to show that parking ended the stop run.
            boolean stillStopping = handle.isStopping();
            // Parking again at the same station abandons the first park. That abandonment must be
            // heard as "train_parked false", while the handle still reports parking for the second
            // one.
            handle.parkAtStation("Siding");

            assertAll(
                    () -> assertFalse(stillStopping, "the park ends the stop run"),
                    () -> assertTrue(heard.contains("train_parked false") && handle.isParking(), "the first park is heard abandoned: " + heard));
        } finally {
            api.shutdown();
            clearTrackRow(train, X0, X1, Y, REPARK_Z);
            level.setBlock(siding, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** A computer on the cab, beside its controller, that records its station and park events as "event argument". */
    private static LoconauticsLuaApi computerOn(ServerLevel level, SableTrain train, List<String> heard) {
        // The computer stands one block above the car body's analog controller.
        BlockPos onTheCab = SubLevelBlocks.find(SableTrainSpawner.carBody(train), AnalogControllerBlockEntity.class).getBlockPos().above();
        return new LoconauticsLuaApi(new IComputerSystem() {
            @Override public ServerLevel getLevel() { return level; }
            @Override public BlockPos getPosition() { return onTheCab; }
            @Override public void queueEvent(String event, Object... arguments) {
                // Only events starting with "train_" are kept, and only their second argument
                // (index 1) is recorded. For example, a parked event whose second argument is true
                // becomes "train_parked true". Such events must carry at least two arguments.
                if (event.startsWith("train_")) heard.add(event + " " + arguments[1]);
            }
        });
    }

    private static double x(SableTrain train) {
        // The car body's world x position, as SubLevelData gives it. Progress along the eastbound
        // track is measured with it.
        return SubLevelData.position(SableTrainSpawner.carBody(train)).x;
    }
}
