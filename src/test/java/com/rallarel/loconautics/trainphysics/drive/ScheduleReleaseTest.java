package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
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

/** A conductor's schedule whose next stop has no path gives the cab back, and the train stops where it did. */
class ScheduleReleaseTest {
    private static final int Y = 100;
    private static final int Z = 1700;
    private static final int X0 = 12000;
    private static final int X1 = 12100;

    @Test
    void aScheduleWithNoPathAheadReleasesTheCabAndTheTrainStopsThere() {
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

        BlockPos bogey = new BlockPos(X0 + 10, Y + 1, Z);
        SableTrain train = Cabs.build(level, bogey, Direction.EAST, UUID.randomUUID(), "Released Local");
        // The conductor sits at the front of the cab controller: above the engine's deck.
        SeatEntity seat = new SeatEntity(level, SableTrainSpawner.carBody(train).getPlot().getCenterBlock().offset(-3, 2, 0));
        level.addFreshEntity(seat);
        FakePlayer conductor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "conductor"));
        conductor.moveTo(seat.getX(), seat.getY(), seat.getZ(), 0, 0);
        level.addFreshEntity(conductor);
        conductor.startRiding(seat, true);
        try {
            // Through the waypoint without stopping, then on to a station no track leads to.
            ItemStack schedule = AllItems.SCHEDULE.asStack();
            schedule.set(AllDataComponents.TRAIN_SCHEDULE, schedule(entry("railways:waypoint_destination", "Halfway"),
                    entry("create:destination", "Nowhere")));
            // The cab's steering levers reach the bearing axle, as the schedule asks of a locomotive.
            AnalogControllerBlockEntity controller = Cabs.controller(train);
            BearingAxleBlockEntity axle = SubLevelBlocks.find(SableTrainSpawner.carBody(train), BearingAxleBlockEntity.class);
            controller.setLeftFrequency(new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.AMETHYST_SHARD));
            axle.setLeftFrequency(new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.AMETHYST_SHARD));
            controller.setRightFrequency(new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.LAPIS_LAZULI));
            axle.setRightFrequency(new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.LAPIS_LAZULI));
            FakePlayer dispatcher = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "dispatcher"));
            dispatcher.setItemInHand(InteractionHand.MAIN_HAND, schedule);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(dispatcher, InteractionHand.MAIN_HAND, conductor));
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());

            for (int i = 0; i < 600 && (runtime.currentEntry == 0 || controller.isScheduleControlled()); i++) TestServer.tick(1);
            assertEquals(1, runtime.currentEntry, "past the waypoint");
            assertFalse(controller.isScheduleControlled(), "the cab is given back");
            double speed = train.speed(), released = x(train);
            assertTrue(speed > 0.1, "it was running when released: " + speed);
            TestServer.tick(100);
            assertEquals(0, controller.getCurrentPower(), "the lever is given back in neutral");
            assertEquals(0, train.speed(), 1e-3);
            assertTrue(x(train) - released < 8, "stopped within a few blocks: " + (x(train) - released));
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

    private static CompoundTag entry(String id, String station) {
        CompoundTag instruction = new CompoundTag(), data = new CompoundTag(), entry = new CompoundTag();
        data.putString("Text", station);
        instruction.putString("Id", id);
        instruction.put("Data", data);
        entry.put("Instruction", instruction);
        entry.put("Columns", new ListTag());
        return entry;
    }

    private static CompoundTag schedule(CompoundTag... entries) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (CompoundTag entry : entries) list.add(entry);
        tag.put("Entries", list);
        tag.putBoolean("Cyclic", false);
        return tag;
    }

    private static double x(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train)).x;
    }
}
