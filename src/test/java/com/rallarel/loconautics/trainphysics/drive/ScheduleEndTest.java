package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.ScheduleProgressStore;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Every end of a conductor's schedule hands the cab back in neutral, so the train stops where the schedule ended. */
class ScheduleEndTest {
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
        BlockPos stationPos = new BlockPos(X0 + 40, Y, Z + 1);
        level.setBlock(stationPos, AllBlocks.TRACK_STATION.get().defaultBlockState(), 3);
        CompoundTag target = new CompoundTag();
        target.put("TargetTrack", NbtUtils.writeBlockPos(new BlockPos(0, 0, -1)));
        target.putBoolean("TargetDirection", true);
        ((StationBlockEntity) level.getBlockEntity(stationPos)).loadWithComponents(target, level.registryAccess());
        TestServer.tick(2);
        ((StationBlockEntity) level.getBlockEntity(stationPos)).getStation().name = "Halfway";

        SableTrain train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, UUID.randomUUID(), "Ending Local");
        // The conductor sits at the front of the cab controller: above the engine's deck.
        SeatEntity seat = new SeatEntity(level, SableTrainSpawner.carBody(train).getPlot().getCenterBlock().offset(-3, 2, 0));
        level.addFreshEntity(seat);
        FakePlayer conductor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "conductor"));
        conductor.moveTo(seat.getX(), seat.getY(), seat.getZ(), 0, 0);
        level.addFreshEntity(conductor);
        conductor.startRiding(seat, true);
        try {
            AnalogControllerBlockEntity controller = Cabs.controller(train);
            BearingAxleBlockEntity axle = SubLevelBlocks.find(SableTrainSpawner.carBody(train), BearingAxleBlockEntity.class);
            controller.setLeftFrequency(new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.AMETHYST_SHARD));
            axle.setLeftFrequency(new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.AMETHYST_SHARD));
            controller.setRightFrequency(new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.LAPIS_LAZULI));
            axle.setRightFrequency(new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.LAPIS_LAZULI));
            click(level, conductor, waypointSchedule());
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());

            BooleanSupplier ended = relieve ? () -> train.speed() > 0.1 : () -> runtime.completed;
            double running = 0;
            for (int i = 0; i < 600 && !ended.getAsBoolean(); i++) {
                running = train.speed();
                TestServer.tick(1);
            }
            if (relieve) {
                running = train.speed();
                click(level, conductor, ItemStack.EMPTY);
            }
            assertTrue(ended.getAsBoolean() && running > 0.1, "ended while running: " + running);
            double endedAt = x(train);
            TestServer.tick(100);
            assertEquals(0, controller.getCurrentPower(), "the lever is given back in neutral");
            assertEquals(0, train.speed(), 1e-3);
            assertTrue(x(train) - endedAt < 8, "stopped within a few blocks: " + (x(train) - endedAt));
        } finally {
            conductor.stopRiding();
            conductor.discard();
            seat.discard();
            SableScheduleRuntime.clear(train.id());
            ScheduleProgressStore.get(TestServer.server()).remove(train.id());
            clearTrackRow(train, X0, X1, Y, Z);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** A dispatcher right-clicks the conductor holding {@code held}. */
    private static void click(ServerLevel level, FakePlayer conductor, ItemStack held) {
        FakePlayer dispatcher = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "dispatcher"));
        dispatcher.setItemInHand(InteractionHand.MAIN_HAND, held);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(dispatcher, InteractionHand.MAIN_HAND, conductor));
    }

    /** One stop, through the waypoint "Halfway" without stopping; the schedule does not loop. */
    private static ItemStack waypointSchedule() {
        CompoundTag data = new CompoundTag(), instruction = new CompoundTag(), entry = new CompoundTag(), tag = new CompoundTag();
        data.putString("Text", "Halfway");
        instruction.putString("Id", "railways:waypoint_destination");
        instruction.put("Data", data);
        entry.put("Instruction", instruction);
        entry.put("Columns", new ListTag());
        ListTag entries = new ListTag();
        entries.add(entry);
        tag.put("Entries", entries);
        tag.putBoolean("Cyclic", false);
        ItemStack schedule = AllItems.SCHEDULE.asStack();
        schedule.set(AllDataComponents.TRAIN_SCHEDULE, tag);
        return schedule;
    }

    private static double x(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train)).x;
    }
}
