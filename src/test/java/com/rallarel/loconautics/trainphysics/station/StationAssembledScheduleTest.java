/*
 * Assembles a single cab at Alpha, stamps a schedule for Bravo and then Charlie, and hands it to a
 * conductor. Tick by tick the test follows the cab's x, the controller lever and the schedule
 * runtime state, while a stub ComputerCraft system records the station events its Lua API queues.
 * The cab is picked from the registry by level and by row, because other trains may exist. Cleanup
 * in the finally block shuts the API down first, then sends the conductor and player away, forgets
 * the schedule and clears the row and the station blocks.
 */
package com.rallarel.loconautics.trainphysics.station;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static com.rallarel.loconautics.TrainFixtures.station;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.compat.computercraft.LoconauticsLuaApi;
import com.rallarel.loconautics.compat.computercraft.LoconauticsTrainPeripheral;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllItems;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.LuaException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/**
 * A cab assembled at a station by the station screen's button runs a stamped schedule further along its cab way,
 * and a computer on it hears it leave the assembly station and arrive at the first stop.
 */
class StationAssembledScheduleTest {
    /**
     * Stations at X0 + 30, + 70 and + 110 are spaced 40 blocks apart along this row.
     */
    private static final int Y = 100, Z = 1820, X0 = 12000, X1 = 12160;

    @Test
    void aStationAssembledCabStopsAtBothStationsAheadDrivingCabFirstAndItsComputerHearsItLeave() throws LuaException {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos alpha = new BlockPos(X0 + 30, Y, Z + 1), bravo = new BlockPos(X0 + 70, Y, Z + 1), charlie = new BlockPos(X0 + 110, Y, Z + 1);
        TrainFixtures.assemblingStation(level, alpha).getStation().name = "Alpha";
        station(level, bravo, "Bravo");
        station(level, charlie, "Charlie");
        Cabs.place(TestServer.get(), level, new BlockPos(X0 + 20, Y + 1, Z), Direction.EAST);
        Cabs.Driver player = Cabs.driver(level);
        player.moveTo(X0 + 30.5, Y + 1, Z + 3.5, -90f, 0f);
        NetworkRegistry.deliver(true, new AssembleSableTrainPacket(alpha), player);
        // A body within 2 blocks of row Z is taken as this test's cab; trains on other rows in the
        // same level are skipped.
        SableTrain train = SableTrainRegistry.all().stream().filter(t -> t.level() == level && t.car() != null
                && Math.abs(SubLevelData.position(SableTrainSpawner.carBody(t)).z - Z) < 2).findFirst().orElseThrow();
        Cabs.Conductor conductor = Cabs.conductor(level, train);
        // A computer on the cab, beside its controller, records its station events as "event station".
        BlockPos onTheCab = SubLevelBlocks.find(SableTrainSpawner.carBody(train), AnalogControllerBlockEntity.class).getBlockPos().above();
        List<String> heard = new ArrayList<>();
        // Only level, position and queueEvent are given. queueEvent keeps departure and arrival
        // events and pairs each with arguments[1], so entries read like "train_departed Alpha".
        LoconauticsLuaApi api = new LoconauticsLuaApi(new IComputerSystem() {
            @Override public ServerLevel getLevel() { return level; }
            @Override public BlockPos getPosition() { return onTheCab; }
            @Override public void queueEvent(String event, Object... arguments) {
                if (event.equals("train_departed") || event.equals("train_arrived")) heard.add(event + " " + arguments[1]);
            }
        });
        try {
            // The player stamps the schedule at Bravo, then at Charlie, and hands it to the conductor.
            ItemStack schedule = AllItems.SCHEDULE.asStack();
            player.setShiftKeyDown(true);
            ItemUseFixtures.useOn(player, schedule, bravo);
            // Six ticks pass between the two stamps, so Bravo becomes the first entry and Charlie
            // the second.
            TestServer.tick(6);
            ItemUseFixtures.useOn(player, schedule, charlie);
            // The controller returned here is sampled every tick for its lever power.
            AnalogControllerBlockEntity controller = Cabs.linkSteering(train);
            LoconauticsTrainPeripheral handle = api.getTrain();
            Cabs.click(level, conductor.player(), schedule);
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            // This is checked right after the hand-over and before any tick, so the legs must
            // already point east from the cab.
            assertTrue(SableTrainDriver.axleNose(train).x > 0, "its legs are planned from its cab way east before it is first driven");

            List<Double> stops = new ArrayList<>();
            double x = x(train), west = x;
            int lowestLever = 0;
            Set<String> namesOnTheWay = new HashSet<>();
            // The loop runs at most 3000 ticks and stops early once both stops are recorded.
            for (int i = 0; i < 3000 && stops.size() < 2; i++) {
                TestServer.tick(1);
                // The lowest power seen must never go below 0; the later assertion treats any
                // negative power as a leg not driven cab first.
                lowestLever = Math.min(lowestLever, controller.getCurrentPower());
                x = x(train);
                // The westmost x must stay above X0 + 15, which lets the cab, placed at X0 + 20,
                // give way by at most about 5 blocks.
                west = Math.min(west, x);
                // Station names are sampled only after the cab is 10 blocks past Alpha and before
                // the first stop, so only the leg to Bravo is covered.
                if (x > alpha.getX() + 10 && stops.isEmpty()) namesOnTheWay.add(handle.getStationName());
                // A stop is recorded only while stops.size() equals currentEntry. The first wait
                // is recorded at entry 0, and the second only once currentEntry reaches 1, so a
                // wait lasting many ticks still adds a single x.
                if (runtime.state == SableScheduleRuntime.State.POST_TRANSIT && stops.size() == runtime.currentEntry) stops.add(x);
            }
            assertEquals(2, stops.size(), "stopped at both stations: " + stops + " now at " + x);
            // Each stop must lie within 4 blocks of its station's x.
            assertEquals(bravo.getX(), stops.get(0), 4, "first at Bravo");
            assertEquals(charlie.getX(), stops.get(1), 4, "then at Charlie");
            assertTrue(lowestLever >= 0 && west > X0 + 15, "each leg driven cab first: lever " + lowestLever + ", westmost " + west);
            // With nothing heard, null is compared instead, so the message still prints the empty
            // list.
            assertEquals("train_departed Alpha", heard.isEmpty() ? null : heard.getFirst(), "the computer hears it leave the assembly station: " + heard);
            // If Bravo's departure is missing, indexOf returns -1 and the ordering check fails.
            assertTrue(heard.contains("train_arrived Bravo") && heard.indexOf("train_arrived Bravo") < heard.indexOf("train_departed Bravo"),
                    "then arrive at Bravo before leaving it: " + heard);
            // Some name must have been seen on the way to Bravo, and none of them may be Alpha.
            assertFalse(namesOnTheWay.isEmpty() || namesOnTheWay.contains("Alpha"), "its station name on the way to Bravo: " + namesOnTheWay);
        } finally {
            api.shutdown();
            conductor.leave();
            player.leave();
            ScheduleFixtures.forgetSchedule(train);
            clearTrackRow(train, X0, X1, Y, Z);
            // The three station blocks are set to air here, since clearTrackRow is given only the
            // train.
            for (BlockPos pos : new BlockPos[] {alpha, bravo, charlie}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private static double x(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train)).x;
    }
}
