package com.rallarel.loconautics.content.schedule.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.content.schedule.ScheduleProgressStore;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** A conductor's schedule waiting at a stop on the level's clock or on the station block's power. */
class WaitConditionsTest {
    private static final ServerLevel LEVEL = TestServer.level();

    /** A one-car locomotive (boiler bogey, firebox, seat, controller facing it) with a conductor seated. */
    private record Loco(int z, SableTrain train, ServerSubLevel sub, AnalogControllerBlockEntity controller, FakePlayer conductor) {
        void remove() {
            net.minecraft.world.entity.Entity seat = conductor.getVehicle();
            conductor.stopRiding();
            conductor.discard();
            if (seat != null) seat.discard();
            SableScheduleRuntime.clear(train.id());
            ScheduleProgressStore.get(TestServer.server()).remove(train.id());
            SableTrainRegistry.remove(train.id());
            SableTrainPersistence.unpersist(TestServer.server(), train.id());
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
            for (int x = 5030; x < 5060; x++) LEVEL.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.AIR.defaultBlockState());
        }
    }

    /** The locomotive on track at row z, put together by hand as the schedule tests do, and a conductor on its seat. */
    private static Loco loco(int z) {
        for (int x = 5030; x < 5060; x++)
            LEVEL.setBlockAndUpdate(new BlockPos(x, 64, z), AllBlocks.TRACK.get().defaultBlockState().setValue(TrackBlock.SHAPE, TrackShape.XO));
        TestServer.tick(1);
        BlockPos bogey = new BlockPos(5040, 65, z);
        BlockPos seat = bogey.offset(1, 1, 0);
        BlockPos cab = bogey.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(bogey, BoilerBlocks.BOILER_BOGEY.get().defaultBlockState());
        LEVEL.setBlockAndUpdate(bogey.above(), BoilerBlocks.FIREBOX.get().defaultBlockState());
        LEVEL.setBlockAndUpdate(seat, Blocks.STONE.defaultBlockState());
        LEVEL.setBlockAndUpdate(cab, AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.WEST));
        SableTrainSpawner.TrackHit hit = SableTrainSpawner.findRailBelow(LEVEL, bogey, new Vec3(1, 0, 0));
        RailCarriage rail = RailCarriage.at(hit.location(), hit.upNormal(), 1.0, 0.0);
        ServerSubLevel sub = SubLevelAssemblyUtil.assemble(LEVEL, bogey, Set.of(bogey, bogey.above(), seat, cab),
                new BoundingBox3i(bogey.getX(), bogey.getY(), z, cab.getX(), cab.getY(), z));
        BlockPos center = sub.getPlot().getCenterBlock();
        SableTrain train = new SableTrain(UUID.randomUUID(), LEVEL,
                new SableTrain.Car(sub.getUniqueId(), rail, List.of(new SableTrain.Bogey(BlockPos.ZERO, rail)), null, null), false);
        SableTrainRegistry.register(train);
        SableTrainPersistence.persist(train);
        AnalogControllerBlockEntity controller = (AnalogControllerBlockEntity) LEVEL.getBlockEntity(center.offset(2, 1, 0));
        BoilerBogeyBlockEntity drive = (BoilerBogeyBlockEntity) LEVEL.getBlockEntity(center);
        controller.setFrequency(new ItemStack(Items.REDSTONE), new ItemStack(Items.GOLD_INGOT));
        controller.setBackwardFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.REDSTONE));
        controller.setLeftFrequency(new ItemStack(Items.COAL), new ItemStack(Items.GOLD_INGOT));
        controller.setRightFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.COAL));
        drive.throttleLinks().setFirstFrequency(new ItemStack(Items.REDSTONE), new ItemStack(Items.GOLD_INGOT));
        drive.throttleLinks().setSecondFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.REDSTONE));
        drive.steerLinks().setFirstFrequency(new ItemStack(Items.COAL), new ItemStack(Items.GOLD_INGOT));
        drive.steerLinks().setSecondFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.COAL));

        SeatEntity seatEntity = new SeatEntity(LEVEL, center.offset(1, 1, 0));
        LEVEL.addFreshEntity(seatEntity);
        FakePlayer conductor = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "conductor"));
        conductor.moveTo(seatEntity.getX(), seatEntity.getY(), seatEntity.getZ(), 0f, 0f);
        LEVEL.addFreshEntity(conductor);
        conductor.startRiding(seatEntity, true);
        return new Loco(z, train, sub, controller, conductor);
    }

    /**
     * Hands the conductor a schedule of one stop at "Harbour" waiting on the given condition, then
     * puts the train at that stop as a save taken while waiting there leaves it.
     */
    private static void waitAtStop(Loco loco, CompoundTag condition) {
        CompoundTag instruction = new CompoundTag();
        instruction.putString("Id", "create:destination");
        CompoundTag text = new CompoundTag();
        text.putString("Text", "Harbour");
        instruction.put("Data", text);
        ListTag conditions = new ListTag();
        conditions.add(condition);
        CompoundTag column = new CompoundTag();
        column.put("Conditions", conditions);
        ListTag columns = new ListTag();
        columns.add(column);
        CompoundTag entry = new CompoundTag();
        entry.put("Instruction", instruction);
        entry.put("Columns", columns);
        ListTag entries = new ListTag();
        entries.add(entry);
        CompoundTag schedule = new CompoundTag();
        schedule.put("Entries", entries);
        schedule.putBoolean("Cyclic", false);

        ItemStack item = AllItems.SCHEDULE.asStack();
        item.set(AllDataComponents.TRAIN_SCHEDULE, schedule);
        FakePlayer dispatcher = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "dispatcher"));
        dispatcher.setItemInHand(InteractionHand.MAIN_HAND, item);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(dispatcher, InteractionHand.MAIN_HAND, loco.conductor()));
        assertTrue(item.isEmpty(), "the conductor took the schedule");

        CompoundTag progress = new CompoundTag();
        progress.putString("Phase", "POST_TRANSIT");
        progress.putBoolean("Running", true);
        progress.putIntArray("ConditionProgress", new int[] {0});
        ListTag contexts = new ListTag();
        contexts.add(new CompoundTag());
        progress.put("ConditionContext", contexts);
        ScheduleProgressStore.get(TestServer.server()).putProgress(loco.train().id(), progress);
        SableScheduleRuntime.clear(loco.train().id());
    }

    private static CompoundTag condition(String id, CompoundTag data) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.put("Data", data);
        return tag;
    }

    /** The driver's schedule stage, as each server tick runs it; whether the schedule has ended after the ticks. */
    private static boolean ended(Loco loco, int ticks) {
        for (int t = 0; t < ticks; t++) SableScheduleRuntime.tick(loco.train(), loco.controller());
        return SableScheduleRuntime.get(loco.train().id()).completed;
    }

    @Test
    void aTimeOfDayWaitHoldsUntilTheClockReachesTheHour() {
        Loco loco = loco(1410);
        try {
            CompoundTag eight = new CompoundTag();
            eight.putInt("Hour", 8);
            eight.putInt("Minute", 0);
            waitAtStop(loco, condition("create:time_of_day", eight));
            // 8:00 is day time 2000.
            LEVEL.setDayTime(1990);
            assertFalse(ended(loco, 5), "ten ticks short of eight");
            LEVEL.setDayTime(24000 + 2005);
            // The clock passed eight since the last tick: met, and the tick after departs.
            assertTrue(ended(loco, 2));
        } finally {
            loco.remove();
        }
    }

    @Test
    void aPoweredWaitHoldsUntilTheStationBlockGetsASignal() {
        Loco loco = loco(1420);
        BlockPos stationPos = new BlockPos(5045, 64, 1421);
        try {
            LEVEL.setBlock(stationPos, AllBlocks.TRACK_STATION.get().defaultBlockState(), 3);
            GlobalStation station = new GlobalStation();
            station.name = "Harbour";
            station.blockEntityPos = stationPos;
            station.blockEntityDimension = Level.OVERWORLD;
            waitAtStop(loco, condition("create:powered", new CompoundTag()));
            loco.train().setCurrentStation(station);

            assertFalse(ended(loco, 5), "the station block has no signal");
            LEVEL.setBlock(stationPos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            assertTrue(ended(loco, 2));
        } finally {
            LEVEL.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
            LEVEL.setBlock(stationPos.relative(Direction.EAST), Blocks.AIR.defaultBlockState(), 3);
            loco.remove();
        }
    }

    @Test
    void createsWaitIdsReadIntoTheirConditionsAndWriteBackTheSame() {
        CompoundTag link = condition("create:redstone_link", new CompoundTag());
        ListTag items = new ListTag();
        items.add(new ItemStack(Items.REDSTONE).saveOptional(LEVEL.registryAccess()));
        items.add(new ItemStack(Items.COAL).saveOptional(LEVEL.registryAccess()));
        link.put("Items", items);
        CompoundTag count = new CompoundTag();
        count.putInt("Count", 2);
        ListTag column = new ListTag();
        for (CompoundTag c : List.of(condition("create:time_of_day", new CompoundTag()), link,
                condition("create:player_count", count), condition("create:unloaded", new CompoundTag()),
                condition("create:powered", new CompoundTag()))) column.add(c);
        CompoundTag columnTag = new CompoundTag();
        columnTag.put("Conditions", column);
        ListTag columns = new ListTag();
        columns.add(columnTag);
        CompoundTag instruction = condition("create:destination", new CompoundTag());
        CompoundTag entry = new CompoundTag();
        entry.put("Instruction", instruction);
        entry.put("Columns", columns);
        ListTag entries = new ListTag();
        entries.add(entry);
        CompoundTag tag = new CompoundTag();
        tag.put("Entries", entries);
        tag.putBoolean("Cyclic", true);
        tag.putInt("Progress", 0);

        Schedule schedule = Schedule.fromTag(LEVEL.registryAccess(), tag);
        List<ScheduleWaitCondition> read = schedule.entries.get(0).conditions.get(0);
        assertInstanceOf(TimeOfDayCondition.class, read.get(0));
        assertTrue(read.get(1).getItem(1).is(Items.COAL));
        assertInstanceOf(PlayerCountCondition.class, read.get(2));
        assertTrue(read.get(3).needsStationUnloaded(), "the stop lets the station's chunk go");
        assertInstanceOf(StationPoweredCondition.class, read.get(4));
        assertEquals(tag, schedule.write(LEVEL.registryAccess()));
    }
}
