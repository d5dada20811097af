/*
 * Runs a full shunting schedule on a knuckle-coupled cab and wagon. The cab is built with a
 * west-facing knuckle on its engine deck, and the wagon is built behind it with an east-facing
 * knuckle so the two start coupled. A dispatcher's click gives the seated conductor a schedule:
 * decouple one car, go to Alpha, manoeuvre at 75 %, couple within 32 blocks, go to Bravo. The test
 * ticks until the schedule runtime reports it is completed, then checks the pair is still coupled,
 * on the rails and near Bravo. The finally block removes the conductor, the schedule, both trains
 * and the stations.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A conductor's schedule leaves a wagon behind, runs to Alpha, creeps back to couple at 75 % and takes the pair on to Bravo. */
class CoupleAtSpeedTest {
    private static final int Y = 100;
    private static final int Z = 1900;
    private static final int X0 = 12000;
    private static final int X1 = 12160;

    @Test
    void aCoupleAtSeventyFivePercentGoesOnToTheNextStop() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        int loco = X0 + 30;
        // Alpha is 20 blocks and Bravo 90 blocks east of the cab's bogey, both one block beside
        // the track.
        BlockPos alpha = new BlockPos(loco + 20, Y, Z + 1), bravo = new BlockPos(loco + 90, Y, Z + 1);
        station(level, alpha, "Alpha");
        station(level, bravo, "Bravo");
        // The cab's knuckle looks west off its engine's deck, and the wagon's looks east into it.
        level.setBlock(new BlockPos(loco - 3, Y + 2, Z), Blocks.STONE.defaultBlockState(), 3);
        knuckle(level, new BlockPos(loco - 4, Y + 2, Z), Direction.WEST);
        SableTrain cab = Cabs.build(level, new BlockPos(loco, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Shunter");
        // The wagon's bogey at loco − 7 puts its knuckle at loco − 5, right beside the cab's at
        // loco − 4, so the pair couples without moving.
        SableTrain wagon = wagon(level, new BlockPos(loco - 7, Y + 1, Z));
        Cabs.Conductor conductor = Cabs.conductor(level, cab);
        try {
            KnuckleBlockEntity coupler = SubLevelBlocks.find(SableTrainSpawner.carBody(cab), KnuckleBlockEntity.class);
            for (int i = 0; i < 40 && !coupler.isConnected(); i++) TestServer.tick(1);
            assertTrue(coupler.isConnected(), "the pair stands coupled");

            // Steering is linked only once the pair is coupled, before the schedule is handed
            // over.
            Cabs.linkSteering(cab);
            // Leave one car behind, to Alpha, maneuver at 75 %, couple within 32 blocks, to Bravo.
            Cabs.click(level, conductor.player(), scheduleItem(schedule(valued("loconautics:decouple", 1),
                    entry("create:destination", "Alpha"), valued("loconautics:maneuver", 75), valued("loconautics:couple", 32),
                    entry("create:destination", "Bravo"))));
            // The runtime is read right after the click because posting the event hands the
            // schedule over at once. A null runtime would fail this test at the loop below.
            SableScheduleRuntime runtime = SableScheduleRuntime.get(cab.id());
            // The creep meets the wagon at about 0.3 blocks/tick; the pair then stops and runs east to Bravo.
            for (int i = 0; i < 2400 && !runtime.completed; i++) TestServer.tick(1);
            assertTrue(runtime.completed, "the schedule ran to its end");
            assertTrue(coupler.isConnected(), "the pair stays coupled");
            assertFalse(cab.isDerailed() || wagon.isDerailed());
            // Bravo's x is the station's own position, and the cab has to end within 10 blocks of
            // it.
            assertTrue(Math.abs(x(cab) - bravo.getX()) < 10, "the pair reached Bravo: " + x(cab));
        } finally {
            conductor.leave();
            forgetSchedule(cab);
            // Both trains are cleared from the row, the wagon included, since it was left and
            // coupled again.
            for (SableTrain train : new SableTrain[] {cab, wagon}) clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(alpha, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(bravo, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** An entry of the instruction (id) with its number. */
    private static CompoundTag valued(String id, int value) {
        CompoundTag entry = entry(id, "");
        // entry builds a tag with the instruction data under Instruction then Data, and the number
        // goes there as the int Value.
        entry.getCompound("Instruction").getCompound("Data").putInt("Value", value);
        return entry;
    }

    /** A bogey under two stone blocks with a knuckle looking east off them. */
    private static SableTrain wagon(ServerLevel level, BlockPos bogey) {
        TrainFixtures.bogeyWithStone(level, bogey);
        level.setBlock(bogey.above().relative(Direction.EAST), Blocks.STONE.defaultBlockState(), 3);
        // The stone and knuckle sit one and two blocks east of the deck above the bogey, both at
        // deck height.
        knuckle(level, bogey.above().relative(Direction.EAST, 2), Direction.EAST);
        // Assembled heading +x like the cab, under a random owner.
        return SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), "Left Wagon");
    }

    private static void knuckle(ServerLevel level, BlockPos at, Direction facing) {
        level.setBlock(at, LoconauticsRegistries.KNUCKLE.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing), 3);
    }
}
