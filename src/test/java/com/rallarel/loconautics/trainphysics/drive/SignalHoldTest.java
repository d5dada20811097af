/*
 * Drives a conductor's cab toward a station past track signals held red by a LoconauticsLuaApi
 * computer, with ComputerCraft remote control switched on in the config. The first test holds one
 * signal and checks that it reads red and that the cab stops short of it. It then releases the
 * signal and checks that the cab runs past it and that the signal stays red with the cab in the
 * block beyond. The second test holds two signals eight blocks apart, releases the first, and
 * checks that the cab runs on and is no longer reported as held while it approaches the second.
 * Each test saves and restores the remote-control config, clears all signal overrides, and removes
 * the blocks it placed in a finally block.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.forgetSchedule;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;
import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.target;
import static com.rallarel.loconautics.trainphysics.drive.Cabs.x;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.railway.SignalOverrides;
import com.rallarel.loconautics.compat.computercraft.LoconauticsLuaApi;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IComputerSystem;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A signal held red by a computer reads red, and a scheduled cab heading past it stops short of it until it is released; the cab beyond it keeps it red. */
class SignalHoldTest {
    private static final int Y = 100;
    /**
     * Signal tests use z 1900 and z 1920, x 12000..12100, apart from the other schedule tests'
     * rows.
     */
    private static final int Z = 1900;
    private static final int X0 = 12000;
    private static final int X1 = 12100;

    @Test
    void aComputerHeldSignalReadsRedAndStopsAScheduledCabUntilReleased() throws Exception {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        // The station goes 80 blocks in and the signal 40 blocks in, both beside the track, so the
        // signal lies between the cab at 10 and its destination.
        BlockPos stationPos = target(level, new BlockPos(X0 + 80, Y, Z + 1), AllBlocks.TRACK_STATION.get().defaultBlockState());
        BlockPos signalPos = target(level, new BlockPos(X0 + 40, Y, Z + 1), AllBlocks.TRACK_SIGNAL.get().defaultBlockState());
        // Two ticks pass before the block entities are read, then the station is named after the
        // schedule's destination and the signal's graph id is taken.
        TestServer.tick(2);
        ((StationBlockEntity) level.getBlockEntity(stationPos)).getStation().name = "Beyond";
        UUID signal = ((SignalBlockEntity) level.getBlockEntity(signalPos)).getSignal().getId();
        // A minimal computer placed one block above the signal; queueEvent discards events, since
        // the test only calls the hold and release methods.
        LoconauticsLuaApi computer = new LoconauticsLuaApi(new IComputerSystem() {
            @Override public ServerLevel getLevel() { return level; }
            @Override public BlockPos getPosition() { return signalPos.above(); }
            @Override public void queueEvent(String event, Object... arguments) { }
        });

        SableTrain train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Held Local");
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        // The current remote-control setting is saved so the finally block can restore it after
        // the test forces it on.
        boolean remote = LoconauticsConfig.CC_REMOTE_CONTROL.get();
        LoconauticsConfig.CC_REMOTE_CONTROL.set(true);
        try {
            computer.holdSignal(args(signal.toString()));
            TestServer.tick(2);
            // Analog output 15 is what the test treats as red.
            assertEquals(15, level.getBlockState(signalPos).getAnalogOutputSignal(level, signalPos), "held: red");

            Cabs.linkSteering(train);
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("create:destination", "Beyond"))));

            // 400 ticks let the cab set out and come to rest; it must be stationary within 0.001.
            TestServer.tick(400);
            double held = x(train);
            assertEquals(0, train.speed(), 1e-3, "stopped at the red");
            // Stopped between 20 and 40 blocks in, that is east of its start and west of the
            // signal at 40.
            assertTrue(held > X0 + 20 && held < X0 + 40, "short of the signal: " + held);

            computer.releaseSignal(args(signal.toString()));
            TestServer.tick(100);
            // More than 42 blocks in means the cab has passed the signal at 40 within 100 ticks of
            // release.
            assertTrue(x(train) > X0 + 42, "released, it runs on past the signal: " + x(train));
            // With the hold gone, the signal still reads 15, which the test attributes to the cab
            // occupying the block beyond it.
            assertEquals(15, level.getBlockState(signalPos).getAnalogOutputSignal(level, signalPos), "the cab in the block beyond: red");
        } finally {
            LoconauticsConfig.CC_REMOTE_CONTROL.set(remote);
            // Removes every signal override, not only this test's, so a failed assertion cannot
            // leave a signal held for later tests.
            SignalOverrides.clear();
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(signalPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aCabLetGoByItsRedRunsOnUnheldTowardAFurtherRed() throws Exception {
        ServerLevel level = TestServer.level();
        // Moved 20 blocks in z so its track and signals do not share a row with the first test.
        int z = Z + 20;
        layTrack(X0, X1, Y, z);
        BlockPos stationPos = target(level, new BlockPos(X0 + 80, Y, z + 1), AllBlocks.TRACK_STATION.get().defaultBlockState());
        // Two signals at 40 and 48 blocks in; the station at 80 lies past both.
        BlockPos firstPos = target(level, new BlockPos(X0 + 40, Y, z + 1), AllBlocks.TRACK_SIGNAL.get().defaultBlockState());
        BlockPos secondPos = target(level, new BlockPos(X0 + 48, Y, z + 1), AllBlocks.TRACK_SIGNAL.get().defaultBlockState());
        TestServer.tick(2);
        ((StationBlockEntity) level.getBlockEntity(stationPos)).getStation().name = "Further";
        UUID first = ((SignalBlockEntity) level.getBlockEntity(firstPos)).getSignal().getId();
        UUID second = ((SignalBlockEntity) level.getBlockEntity(secondPos)).getSignal().getId();
        LoconauticsLuaApi computer = new LoconauticsLuaApi(new IComputerSystem() {
            @Override public ServerLevel getLevel() { return level; }
            @Override public BlockPos getPosition() { return firstPos.above(); }
            @Override public void queueEvent(String event, Object... arguments) { }
        });

        SableTrain train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, z), Direction.EAST, UUID.randomUUID(), "Twice Held Local");
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        boolean remote = LoconauticsConfig.CC_REMOTE_CONTROL.get();
        LoconauticsConfig.CC_REMOTE_CONTROL.set(true);
        try {
            // Both signals are held before the schedule starts, so the cab first meets the red at
            // 40.
            computer.holdSignal(args(first.toString()));
            computer.holdSignal(args(second.toString()));
            Cabs.linkSteering(train);
            Cabs.click(level, conductor.player(), scheduleItem(schedule(entry("create:destination", "Further"))));
            TestServer.tick(400);
            double held = x(train);
            // TrainSignals must report the train held at the first red once it has come to rest.
            assertTrue(TrainSignals.isHeld(train.id()), "held at the first red: " + held);

            // The first clears; the second, 8 blocks on, is still red and in sight.
            computer.releaseSignal(args(first.toString()));
            TestServer.tick(60);
            // Within 60 ticks of the first release the cab must have moved more than half a block,
            // and must not count as held while it rolls toward the second red.
            assertTrue(x(train) > held + 0.5, "it runs on: " + x(train));
            assertFalse(TrainSignals.isHeld(train.id()), "no longer held while it runs");
        } finally {
            LoconauticsConfig.CC_REMOTE_CONTROL.set(remote);
            SignalOverrides.clear();
            conductor.leave();
            forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(firstPos, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(secondPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /**
     * Wraps the given values as ComputerCraft arguments; get returns null for an index past the
     * end instead of throwing.
     */
    private static IArguments args(Object... values) {
        return new IArguments() {
            @Override public int count() { return values.length; }
            @Override public Object get(int index) { return index < values.length ? values[index] : null; }
        };
    }
}
