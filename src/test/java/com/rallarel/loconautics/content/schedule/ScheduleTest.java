/*
 * Tests the schedule model against Create's schedule NBT, and every way a schedule gets on and off
 * a train. The model is read and written back unchanged, also for other mods' inputs and for wait
 * conditions. Handovers cover a seated player conductor and a lit blaze burner, with their
 * refusals, relief by an empty hand, dismounting, breaking, old mob data, and stamping stations
 * onto a held schedule. The tag helpers build the Id/Data, Columns and Entries layout by hand.
 * loco() assembles a one-car train on its own z row of track, and Dispatcher records the message
 * keys a click shows. Instead of full server ticks, the tests step SableScheduleRuntime.tick
 * directly with the train and its controller. Every test uses a distinct z row or coordinates and
 * removes what it built in finally.
 */
package com.rallarel.loconautics.content.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlock;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.schedule.condition.ScheduledDelay;
import net.minecraft.world.level.Level;
import com.rallarel.loconautics.content.schedule.condition.ScheduleWaitCondition;
import com.rallarel.loconautics.content.schedule.condition.TimeOfDayCondition;
import com.rallarel.loconautics.content.schedule.condition.StationPoweredCondition;
import com.rallarel.loconautics.content.schedule.condition.PlayerCountCondition;
import com.rallarel.loconautics.content.schedule.destination.ChangeThrottleInstruction;
import com.rallarel.loconautics.content.schedule.destination.DestinationInstruction;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import org.junit.jupiter.api.Test;

class ScheduleTest {
    private static final ServerLevel LEVEL = TestServer.level();

    /**
     * The Id plus Data pair that both instructions and wait conditions use in schedule NBT.
     */
    private static CompoundTag input(String id, CompoundTag data) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.put("Data", data);
        return tag;
    }

    /**
     * Puts all given conditions into one column; with no conditions, Columns is an empty list
     * rather than one empty column.
     */
    private static CompoundTag entry(CompoundTag instruction, CompoundTag... column) {
        CompoundTag entry = new CompoundTag();
        entry.put("Instruction", instruction);
        ListTag columns = new ListTag();
        if (column.length > 0) {
            ListTag conditions = new ListTag();
            for (CompoundTag condition : column) conditions.add(condition);
            CompoundTag columnTag = new CompoundTag();
            columnTag.put("Conditions", conditions);
            columns.add(columnTag);
        }
        entry.put("Columns", columns);
        return entry;
    }

    /**
     * Progress 0 is written because the round-trip checks compare whole tags, and the writer emits
     * Progress too.
     */
    private static CompoundTag schedule(boolean cyclic, CompoundTag... entries) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (CompoundTag entry : entries) list.add(entry);
        tag.put("Entries", list);
        tag.putBoolean("Cyclic", cyclic);
        tag.putInt("Progress", 0);
        return tag;
    }

    private static CompoundTag data(String key, int value) {
        CompoundTag data = new CompoundTag();
        data.putInt(key, value);
        return data;
    }

    /** Create's schedule item data: throttle to 50 %, then a destination with a five-second wait. */
    private static CompoundTag createSchedule() {
        CompoundTag text = new CompoundTag();
        text.putString("Text", "Harbour*");
        CompoundTag delay = data("Value", 5);
        // With Value 5, TimeUnit 1 gives the five-second wait that createSchedule's comment
        // states.
        delay.putInt("TimeUnit", 1);
        return schedule(true, entry(input("create:throttle", data("Value", 50))),
                entry(input("create:destination", text), input("create:delay", delay)));
    }

    @Test
    void createScheduleDataReadsIntoTheModelAndWritesBackTheSame() {
        CompoundTag tag = createSchedule();
        // Reading needs registry access, as item inputs such as the redstone link's items are
        // decoded through it.
        Schedule schedule = Schedule.fromTag(LEVEL.registryAccess(), tag);
        assertEquals(2, schedule.entries.size());
        ChangeThrottleInstruction throttle = assertInstanceOf(ChangeThrottleInstruction.class, schedule.entries.get(0).instruction);
        // A throttle value of 50 is read as the fraction 0.5.
        assertEquals(0.5f, throttle.getThrottle());
        assertInstanceOf(DestinationInstruction.class, schedule.entries.get(1).instruction);
        // conditions is a list of columns; get(0).get(0) is the first condition of the first
        // column.
        assertInstanceOf(ScheduledDelay.class, schedule.entries.get(1).conditions.get(0).get(0));
        assertEquals(tag, schedule.write(LEVEL.registryAccess()));

        // Inputs of other mods keep their id and data, so a schedule passing through writes them back unchanged.
        CompoundTag moon = input("othermod:moon", data("Phase", 2));
        // An extra top-level key beside Id and Data must survive the round trip too.
        moon.putBoolean("Extra", true);
        CompoundTag foreign = schedule(false, entry(input("othermod:jump", data("Height", 3)), moon));
        assertEquals(foreign, Schedule.fromTag(LEVEL.registryAccess(), foreign).write(LEVEL.registryAccess()));
        // A missing Cyclic keeps a new schedule's default, looping.
        assertTrue(Schedule.fromTag(LEVEL.registryAccess(), new CompoundTag()).cyclic);
    }

    /** A one-car locomotive: boiler bogey, firebox, a seat beside it and the controller facing the seat. */
    private record Loco(int z, SableTrain train, ServerSubLevel sub, AnalogControllerBlockEntity controller,
                        BoilerBogeyBlockEntity drive, BlockPos plotSeat) {
        /**
         * Undoes loco() in reverse: the live runtime, the stored progress, the train registry and
         * persistence, then the sub-level, then the track row.
         */
        void remove() {
            SableScheduleRuntime.clear(train.id());
            ScheduleProgressStore.get(TestServer.server()).remove(train.id());
            SableTrainRegistry.remove(train.id());
            SableTrainPersistence.unpersist(TestServer.server(), train.id());
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
            for (int x = 5030; x < 5060; x++) LEVEL.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Lays 30 straight east-west (XO) track blocks from x 5030 to 5059 at y 64 in row z.
     */
    private static Loco loco(int z) {
        for (int x = 5030; x < 5060; x++) {
            LEVEL.setBlockAndUpdate(new BlockPos(x, 64, z), AllBlocks.TRACK.get().defaultBlockState().setValue(TrackBlock.SHAPE, TrackShape.XO));
        }
        TestServer.tick(1);
        // The layout is bogey at (5040, 65, z), firebox above it, seat one east and one up, and
        // controller two east and one up, facing west toward the seat.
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
        // Put together by hand, without a station.
        ServerSubLevel sub = SubLevelAssemblyUtil.assemble(LEVEL, bogey, Set.of(bogey, bogey.above(), seat, cab),
                new BoundingBox3i(bogey.getX(), bogey.getY(), z, cab.getX(), cab.getY(), z));
        // Assembly moves the blocks into the sub-level's plot with the bogey at its centre block,
        // so the seat and controller keep their offsets (1,1,0) and (2,1,0) from that centre.
        BlockPos center = sub.getPlot().getCenterBlock();
        // One car with one bogey at the car's origin, riding the rail found below the bogey.
        SableTrain train = new SableTrain(UUID.randomUUID(), LEVEL,
                new SableTrain.Car(sub.getUniqueId(), rail, List.of(new SableTrain.Bogey(BlockPos.ZERO, rail)), null, null), false);
        train.setName("Conductor Local " + z);
        // Registered and persisted so the handover and the runtime can find the train by id;
        // remove() undoes both.
        SableTrainRegistry.register(train);
        SableTrainPersistence.persist(train);

        // The controller's links match the bogey's.
        AnalogControllerBlockEntity controller = (AnalogControllerBlockEntity) LEVEL.getBlockEntity(center.offset(2, 1, 0));
        BoilerBogeyBlockEntity drive = (BoilerBogeyBlockEntity) LEVEL.getBlockEntity(center);
        // The controller's forward, backward, left and right frequency pairs are set equal to the
        // bogey's throttle and steer link pairs. A handover checks they match: changing the right
        // pair alone gives boiler_bogey_mismatch.
        controller.setFrequency(new ItemStack(Items.REDSTONE), new ItemStack(Items.GOLD_INGOT));
        controller.setBackwardFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.REDSTONE));
        controller.setLeftFrequency(new ItemStack(Items.COAL), new ItemStack(Items.GOLD_INGOT));
        controller.setRightFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.COAL));
        drive.throttleLinks().setFirstFrequency(new ItemStack(Items.REDSTONE), new ItemStack(Items.GOLD_INGOT));
        drive.throttleLinks().setSecondFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.REDSTONE));
        drive.steerLinks().setFirstFrequency(new ItemStack(Items.COAL), new ItemStack(Items.GOLD_INGOT));
        drive.steerLinks().setSecondFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.COAL));
        return new Loco(z, train, sub, controller, drive, center.offset(1, 1, 0));
    }

    /** A player seated at the given plot block, as a mob on a seat. */
    private static FakePlayer seated(BlockPos at) {
        // The seat entity stands at the plot block, and the rider is moved onto it before riding.
        SeatEntity seat = new SeatEntity(LEVEL, at);
        LEVEL.addFreshEntity(seat);
        FakePlayer rider = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "conductor"));
        rider.moveTo(seat.getX(), seat.getY(), seat.getZ(), 0f, 0f);
        LEVEL.addFreshEntity(rider);
        // force true mounts even if the normal riding checks would refuse.
        rider.startRiding(seat, true);
        return rider;
    }

    private static void unseat(FakePlayer rider) {
        // The vehicle is read before stopRiding, which clears it.
        net.minecraft.world.entity.Entity seat = rider.getVehicle();
        rider.stopRiding();
        rider.discard();
        // A rider already dismounted, as after the mount event in one test, has no seat left to
        // discard.
        if (seat != null) seat.discard();
    }

    /** A player who right-clicks conductors, keeping the message keys shown to them. */
    private static final class Dispatcher extends FakePlayer {
        final List<String> keys = new ArrayList<>();

        Dispatcher() {
            super(LEVEL, new GameProfile(UUID.randomUUID(), "dispatcher"));
        }

        @Override
        public void displayClientMessage(Component message, boolean actionBar) {
            // Translatable messages record their key and any other message its plain text, so
            // assertions compare keys rather than translated wording.
            keys.add(message.getContents() instanceof TranslatableContents t ? t.getKey() : message.getString());
        }

        List<String> click(ItemStack stack, FakePlayer target) {
            // Cleared before each click, so the returned list, the same live object, holds only
            // this click's messages.
            keys.clear();
            setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The interaction event is posted straight to the bus, so the handlers that act on a
            // right-clicked entity run without a full use-entity packet.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(this, InteractionHand.MAIN_HAND, target));
            return keys;
        }
    }

    /** A fresh player right-clicks the target with the stack; the message keys shown to them. */
    private static List<String> handOver(ItemStack stack, FakePlayer target) {
        // A fresh dispatcher each time has an empty inventory, so anything handed back is easy to
        // find.
        return new Dispatcher().click(stack, target);
    }

    private static ItemStack scheduleItem(CompoundTag schedule) {
        ItemStack item = AllItems.SCHEDULE.asStack();
        // null gives a schedule item that carries no schedule data, as a blank schedule does.
        if (schedule != null) item.set(AllDataComponents.TRAIN_SCHEDULE, schedule);
        return item;
    }

    @Test
    void aScheduleHandedToASeatedConductorRunsItsFirstInstruction() {
        Loco loco = loco(400);
        SableTrain train = loco.train();
        FakePlayer conductor = seated(loco.plotSeat());
        ItemStack item = scheduleItem(createSchedule());
        try {
            assertEquals(List.of("loconautics.schedule.now_conductor"), handOver(item, conductor));
            assertTrue(item.isEmpty(), "the schedule is handed over");
            // The conductor's persistent data holds the train id under AdvTrain and a TrainHat
            // entry.
            assertEquals(train.id(), conductor.getPersistentData().getUUID("AdvTrain"));
            assertTrue(conductor.getPersistentData().contains("TrainHat"));
            // Only Entries is compared, as that is the schedule itself.
            assertEquals(createSchedule().getList("Entries", 10), ScheduleProgressStore.get(TestServer.server())
                    .getSchedule(train.id()).getList("Entries", 10));
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            assertNotNull(runtime);
            assertEquals(0, runtime.currentEntry);

            // The driver's schedule stage, as each server tick runs it: the whole tick cannot run here, since
            // the consist power step reads the physics staff through a mixin accessor.
            AnalogControllerBlockEntity driven = SableTrainDriver.controllerIn(train);
            assertEquals(loco.controller(), driven);
            // Steps the runtime at most 100 times, stopping once it leaves entry 0.
            for (int t = 0; t < 100 && runtime.currentEntry == 0; t++) SableScheduleRuntime.tick(train, driven);
            assertEquals(1, runtime.currentEntry, "the throttle instruction ran and the schedule moved on");
        } finally {
            unseat(conductor);
            loco.remove();
        }
    }

    @Test
    void aHandoverIsRefusedWithItsReasonAndTheScheduleKept() {
        Loco loco = loco(420);
        FakePlayer conductor = seated(loco.plotSeat());
        FakePlayer aside = seated(loco.plotSeat().relative(Direction.WEST)); // on the firebox, beside the seat
        try {
            ItemStack blank = scheduleItem(null);
            // A blank schedule is refused with no_stops, and the item is left in hand.
            assertEquals(List.of("loconautics.schedule.no_stops"), handOver(blank, conductor));
            assertEquals(1, blank.getCount());
            assertFalse(conductor.getPersistentData().contains("TrainHat"));

            ItemStack schedule = scheduleItem(createSchedule());
            // The block west of the seat is the firebox, and the controller does not face a rider
            // there.
            assertEquals(List.of("loconautics.schedule.seat_not_facing"), handOver(schedule, aside));
            // The controller's right pair (emerald, coal) no longer matches the bogey's second
            // steer pair (gold, coal).
            loco.controller().setRightFrequency(new ItemStack(Items.EMERALD), new ItemStack(Items.COAL));
            assertEquals(List.of("loconautics.schedule.boiler_bogey_mismatch"), handOver(schedule, conductor));
            assertEquals(1, schedule.getCount());
            // None of the refusals started a runtime.
            assertNull(SableScheduleRuntime.get(loco.train().id()));

            // Once the consist is driven, a second schedule to its conductor is refused.
            loco.controller().setRightFrequency(new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.COAL));
            assertEquals(List.of("loconautics.schedule.now_conductor"), handOver(schedule, conductor));
            ItemStack second = scheduleItem(createSchedule());
            assertEquals(List.of("loconautics.schedule.already_conductor"), handOver(second, conductor));
            assertEquals(1, second.getCount());
        } finally {
            unseat(conductor);
            unseat(aside);
            loco.remove();
        }
    }

    @Test
    void anEmptyHandRelievesTheConductorAndGetsTheScheduleBackWithItsProgress() {
        Loco loco = loco(440);
        SableTrain train = loco.train();
        FakePlayer conductor = seated(loco.plotSeat());
        try {
            assertEquals(List.of("loconautics.schedule.now_conductor"), handOver(scheduleItem(createSchedule()), conductor));
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            for (int t = 0; t < 100 && runtime.currentEntry == 0; t++) SableScheduleRuntime.tick(train, loco.controller());
            assertEquals(1, runtime.currentEntry);

            Dispatcher dispatcher = new Dispatcher();
            // A click with an empty hand relieves the conductor and clears the runtime and the
            // stored schedule.
            assertEquals(List.of("loconautics.schedule.removed_conductor"), dispatcher.click(ItemStack.EMPTY, conductor));
            assertFalse(conductor.getPersistentData().contains("TrainHat"));
            assertNull(SableScheduleRuntime.get(train.id()));
            assertNull(ScheduleProgressStore.get(TestServer.server()).getSchedule(train.id()));
            // The schedule comes back as the first non-empty stack in the dispatcher's inventory.
            ItemStack returned = dispatcher.getInventory().items.stream().filter(s -> !s.isEmpty()).findFirst().orElseThrow();
            assertTrue(AllItems.SCHEDULE.isIn(returned));
            CompoundTag back = returned.get(AllDataComponents.TRAIN_SCHEDULE);
            assertEquals(createSchedule().getList("Entries", 10), back.getList("Entries", 10));
            // savedProgress 1 is the entry the runtime had reached when it was relieved.
            assertEquals(1, Schedule.fromTag(LEVEL.registryAccess(), back).savedProgress, "handed back where it stood");
        } finally {
            unseat(conductor);
            loco.remove();
        }
    }

    /** A one-stop schedule: a destination with a one-second wait, ending after it. */
    private static CompoundTag oneSecondStop() {
        // Not cyclic, so the schedule ends after this one stop instead of looping.
        CompoundTag text = new CompoundTag();
        text.putString("Text", "Harbour");
        CompoundTag delay = data("Value", 1);
        delay.putInt("TimeUnit", 1);
        return schedule(false, entry(input("create:destination", text), input("create:delay", delay)));
    }

    @Test
    void aStopSavedMidWaitResumesItsDelayAndTheLastStopEndsTheSchedule() {
        Loco loco = loco(960);
        SableTrain train = loco.train();
        FakePlayer conductor = seated(loco.plotSeat());
        try {
            assertEquals(List.of("loconautics.schedule.now_conductor"), handOver(scheduleItem(oneSecondStop()), conductor));
            // Saved while waiting at the stop, half of the one-second delay counted; then the server restarts.
            CompoundTag context = new CompoundTag();
            // Time 10 is half of the one-second delay's 20 ticks.
            context.putInt("Time", 10);
            savedAtStop(train, context);

            // The first tick rebuilds the runtime from the store, since savedAtStop dropped the
            // live one.
            int ticks = ticksToEnd(loco, 100);
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            assertNotNull(runtime, "rebuilt from the store");
            assertTrue(runtime.completed, "a non-looping schedule ends after its last stop");
            // Ten more ticks meet the delay, the next one departs from the last stop.
            assertEquals(11, ticks);
            // A completed schedule is left paused.
            assertTrue(runtime.paused);
            CompoundTag saved = ScheduleProgressStore.get(TestServer.server()).getProgress(train.id());
            assertTrue(saved.getBoolean("Completed"));
            // The saved progress marks the schedule completed and keeps index 0.
            assertEquals(0, saved.getInt("Index"));
        } finally {
            unseat(conductor);
            loco.remove();
        }
    }

    /** Stores progress as a save taken while waiting at the first stop, and drops the live runtime as a restart does. */
    private static void savedAtStop(SableTrain train, CompoundTag context) {
        // Index 0 with Phase POST_TRANSIT means waiting at the first stop. ConditionProgress and
        // ConditionContext hold one value each for the stop's single column.
        CompoundTag progress = new CompoundTag();
        progress.putInt("Index", 0);
        progress.putString("Phase", "POST_TRANSIT");
        progress.putBoolean("Running", true);
        progress.putIntArray("ConditionProgress", new int[] {0});
        ListTag contexts = new ListTag();
        contexts.add(context);
        progress.put("ConditionContext", contexts);
        ScheduleProgressStore.get(TestServer.server()).putProgress(train.id(), progress);
        // Dropping the live runtime forces the next tick to rebuild it from this stored progress.
        SableScheduleRuntime.clear(train.id());
    }

    /** A stop at "Harbour" that waits on the given condition. */
    private static CompoundTag stopWaitingOn(CompoundTag condition) {
        CompoundTag text = new CompoundTag();
        text.putString("Text", "Harbour");
        return schedule(false, entry(input("create:destination", text), condition));
    }

    /** Runs the schedule stage the given times; whether the schedule has ended. */
    private static boolean ended(Loco loco, int ticks) {
        // The runtime is looked up afterwards because ticksToEnd may have rebuilt it.
        ticksToEnd(loco, ticks);
        return SableScheduleRuntime.get(loco.train().id()).completed;
    }

    @Test
    void aTimeOfDayWaitHoldsUntilTheClockReachesTheHour() {
        Loco loco = loco(1410);
        FakePlayer conductor = seated(loco.plotSeat());
        try {
            CompoundTag eight = data("Hour", 8);
            eight.putInt("Minute", 0);
            handOver(scheduleItem(stopWaitingOn(input("create:time_of_day", eight))), conductor);
            savedAtStop(loco.train(), new CompoundTag());
            // 8:00 is day time 2000.
            LEVEL.setDayTime(1990);
            assertFalse(ended(loco, 5), "ten ticks short of eight");
            // A whole day later plus 5 ticks past eight: the clock has passed the hour since the
            // last step, which meets the wait.
            LEVEL.setDayTime(24000 + 2005);
            // The clock passed eight since the last tick: met, and the tick after departs.
            assertTrue(ended(loco, 2));
        } finally {
            unseat(conductor);
            loco.remove();
        }
    }

    @Test
    void aPoweredWaitHoldsUntilTheStationBlockGetsASignal() {
        Loco loco = loco(1420);
        FakePlayer conductor = seated(loco.plotSeat());
        // The station block sits one z off the track row 1420.
        BlockPos stationPos = new BlockPos(5045, 64, 1421);
        try {
            LEVEL.setBlock(stationPos, AllBlocks.TRACK_STATION.get().defaultBlockState(), 3);
            // The GlobalStation is built by hand and not added to any graph; setCurrentStation
            // points the powered wait at this block.
            GlobalStation station = new GlobalStation();
            station.name = "Harbour";
            station.blockEntityPos = stationPos;
            station.blockEntityDimension = Level.OVERWORLD;
            handOver(scheduleItem(stopWaitingOn(input("create:powered", new CompoundTag()))), conductor);
            savedAtStop(loco.train(), new CompoundTag());
            loco.train().setCurrentStation(station);

            assertFalse(ended(loco, 5), "the station block has no signal");
            // A redstone block east of the station block gives it a signal.
            LEVEL.setBlock(stationPos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            assertTrue(ended(loco, 2));
        } finally {
            LEVEL.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
            LEVEL.setBlock(stationPos.relative(Direction.EAST), Blocks.AIR.defaultBlockState(), 3);
            unseat(conductor);
            loco.remove();
        }
    }

    @Test
    void createsWaitIdsReadIntoTheirConditionsAndWriteBackTheSame() {
        CompoundTag link = input("create:redstone_link", new CompoundTag());
        ListTag items = new ListTag();
        items.add(new ItemStack(Items.REDSTONE).saveOptional(LEVEL.registryAccess()));
        items.add(new ItemStack(Items.COAL).saveOptional(LEVEL.registryAccess()));
        link.put("Items", items);
        CompoundTag count = new CompoundTag();
        count.putInt("Count", 2);
        ListTag column = new ListTag();
        // One column holding five conditions in this order, read back by index below.
        for (CompoundTag c : List.of(input("create:time_of_day", new CompoundTag()), link,
                input("create:player_count", count), input("create:unloaded", new CompoundTag()),
                input("create:powered", new CompoundTag()))) column.add(c);
        CompoundTag columnTag = new CompoundTag();
        columnTag.put("Conditions", column);
        ListTag columns = new ListTag();
        columns.add(columnTag);
        CompoundTag instruction = input("create:destination", new CompoundTag());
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
        // The redstone link keeps its two stored items in order, so index 1 is coal.
        assertTrue(read.get(1).getItem(1).is(Items.COAL));
        assertInstanceOf(PlayerCountCondition.class, read.get(2));
        // An "unloaded" wait asks for the station's chunk to be let go.
        assertTrue(read.get(3).needsStationUnloaded(), "the stop lets the station's chunk go");
        assertInstanceOf(StationPoweredCondition.class, read.get(4));
        assertEquals(tag, schedule.write(LEVEL.registryAccess()));
    }

    /** Runs the driver's schedule stage until the schedule ends, at most max times; how many it took. */
    private static int ticksToEnd(Loco loco, int max) {
        // The runtime is fetched after each step, since a step may create it from the store. The
        // count includes the step that completes the schedule, and max bounds the loop when
        // nothing ends.
        int ticks = 0;
        SableScheduleRuntime runtime = null;
        while (ticks < max && (runtime == null || !runtime.completed)) {
            SableScheduleRuntime.tick(loco.train(), loco.controller());
            runtime = SableScheduleRuntime.get(loco.train().id());
            ticks++;
        }
        return ticks;
    }

    @Test
    void aStopWithAFluidThresholdWaitsUntilASampleFindsEnoughAboard() {
        Loco loco = loco(950);
        SableTrain train = loco.train();
        FakePlayer conductor = seated(loco.plotSeat());
        // Two blocks above the plot centre, on top of the firebox, so the tank is aboard the car.
        BlockPos tank = loco.sub().getPlot().getCenterBlock().above(2);
        try {
            LEVEL.setBlock(tank, IndustrialBlocks.TANK.get().defaultBlockState(), 3);
            CompoundTag text = new CompoundTag();
            text.putString("Text", "Harbour");
            CompoundTag tag = schedule(false, entry(input("create:destination", text), input("create:fluid_threshold", data("Threshold", 2))));
            assertEquals(List.of("loconautics.schedule.now_conductor"), handOver(scheduleItem(tag), conductor));
            savedAtStop(train, new CompoundTag());

            // All five steps run without ending, as the tank is still empty.
            assertEquals(5, ticksToEnd(loco, 5));
            assertFalse(SableScheduleRuntime.get(train.id()).completed, "nothing aboard yet");
            // 3000 mB of water goes into the tank through its block fluid capability.
            LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, tank, null)
                    .fill(new FluidStack(Fluids.WATER, 3000), IFluidHandler.FluidAction.EXECUTE);
            // Cargo is sampled once a second: the second sample (tick 21) finds it, the tick after departs.
            assertEquals(17, ticksToEnd(loco, 100));
            assertTrue(SableScheduleRuntime.get(train.id()).completed);
        } finally {
            LEVEL.setBlock(tank, Blocks.AIR.defaultBlockState(), 3);
            unseat(conductor);
            loco.remove();
        }
    }

    @Test
    void aConductorWhoGetsOffDropsTheScheduleWhenNoOtherDriverIsLeft() {
        Loco loco = loco(970);
        SableTrain train = loco.train();
        FakePlayer conductor = seated(loco.plotSeat());
        try {
            assertEquals(List.of("loconautics.schedule.now_conductor"), handOver(scheduleItem(oneSecondStop()), conductor));
            // A mount event with false is a dismount, and with no other driver left the schedule
            // drops.
            NeoForge.EVENT_BUS.post(new EntityMountEvent(conductor, conductor.getVehicle(), LEVEL, false));
            assertFalse(conductor.getPersistentData().contains("TrainHat"));
            assertNull(SableScheduleRuntime.get(train.id()));
            assertNull(ScheduleProgressStore.get(TestServer.server()).getSchedule(train.id()));
            // The dropped item is looked for within one block of the conductor.
            List<ItemEntity> dropped = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(conductor.blockPosition()).inflate(1));
            assertEquals(1, dropped.size());
            ItemStack item = dropped.get(0).getItem();
            assertTrue(AllItems.SCHEDULE.isIn(item));
            assertEquals(oneSecondStop().getList("Entries", 10), item.get(AllDataComponents.TRAIN_SCHEDULE).getList("Entries", 10));
            // The dropped item is removed so it does not linger in the shared level.
            dropped.get(0).discard();
        } finally {
            unseat(conductor);
            loco.remove();
        }
    }

    @Test
    void aHattedMobLoadedWithAnOldScheduleSeedsTheStoreUnlessOneIsStored() {
        // Old-style data on the mob itself: a hat, a train id and the schedule stored as
        // StationSchedule.
        UUID trainId = UUID.randomUUID();
        FakePlayer mob = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "old conductor"));
        CompoundTag data = mob.getPersistentData();
        data.putBoolean("TrainHat", true);
        data.putUUID("AdvTrain", trainId);
        data.put("StationSchedule", oneSecondStop());
        ScheduleProgressStore store = ScheduleProgressStore.get(TestServer.server());
        try {
            // Joining the level moves StationSchedule into the store under the train id and keeps
            // the hat.
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(mob, LEVEL, true));
            assertEquals(oneSecondStop(), store.getSchedule(trainId));
            assertFalse(data.contains("StationSchedule"));
            assertTrue(data.contains("TrainHat"));

            // A schedule already stored wins; the old copy still leaves the mob.
            data.put("StationSchedule", createSchedule());
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(mob, LEVEL, true));
            assertEquals(oneSecondStop(), store.getSchedule(trainId));
            assertFalse(data.contains("StationSchedule"));
        } finally {
            // The store entry is removed so this random train id does not stay in the shared
            // store.
            store.remove(trainId);
        }
    }

    @Test
    void shiftClickingANamedStationWithAScheduleAddsAStopThere() {
        // A separate track row at x 10000–10020, z 10, away from the loco rows.
        int x0 = 10000, x1 = 10020, y = 64, z = 10;
        TrainFixtures.layTrack(x0, x1, y, z);
        BlockPos stationPos = new BlockPos(10010, y, z + 1);
        // target puts the station on the track's edge, one block off the row.
        TrainFixtures.target(LEVEL, stationPos, AllBlocks.TRACK_STATION.get().defaultBlockState());
        StationBlockEntity station = (StationBlockEntity) LEVEL.getBlockEntity(stationPos);
        // Two ticks let the station join the track graph, so getStation has a value.
        TestServer.tick(2);
        GlobalStation global = station.getStation();
        try {
            assertNotNull(global, "the station sits on the track's edge");
            global.name = "Harbour";
            ItemStack held = scheduleItem(null);
            assertEquals(List.of("loconautics.schedule.stop_added"), stamp(held, stationPos));
            assertEquals(1, held.getCount(), "the schedule stays in hand");
            Schedule schedule = Schedule.fromTag(LEVEL.registryAccess(), held.get(AllDataComponents.TRAIN_SCHEDULE));
            assertEquals(1, schedule.entries.size());
            DestinationInstruction destination = assertInstanceOf(DestinationInstruction.class, schedule.entries.get(0).instruction);
            assertEquals("Harbour", destination.getData().getString("Text"));
            assertEquals(1, schedule.entries.get(0).conditions.size());
            assertEquals(1, schedule.entries.get(0).conditions.get(0).size());
            // Each stamped stop is a destination with one column holding one delay.
            assertInstanceOf(ScheduledDelay.class, schedule.entries.get(0).conditions.get(0).get(0));

            global.name = "Quay";
            assertEquals(List.of("loconautics.schedule.stop_added"), stamp(held, stationPos));
            schedule = Schedule.fromTag(LEVEL.registryAccess(), held.get(AllDataComponents.TRAIN_SCHEDULE));
            assertEquals(2, schedule.entries.size(), "a stop is appended to what the schedule holds");
            assertEquals("Quay", schedule.entries.get(1).instruction.getData().getString("Text"));

            // A station with no name gives the schedule nothing to aim for.
            global.name = " ";
            // A copy is kept to show the refused stamp leaves the held schedule untouched.
            CompoundTag before = held.get(AllDataComponents.TRAIN_SCHEDULE).copy();
            assertEquals(List.of("loconautics.schedule.station_unnamed"), stamp(held, stationPos));
            assertEquals(before, held.get(AllDataComponents.TRAIN_SCHEDULE));
        } finally {
            LEVEL.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
            TrainFixtures.clearTrackRow(null, x0, x1, y, z);
        }
    }

    /** A fresh sneaking player right-clicks the block with the stack; the message keys shown to them. */
    private static List<String> stamp(ItemStack held, BlockPos pos) {
        Dispatcher dispatcher = new Dispatcher();
        // Sneaking is what makes the click stamp the station instead of using it.
        dispatcher.setShiftKeyDown(true);
        ItemUseFixtures.useOn(dispatcher, held, pos, Direction.UP);
        return dispatcher.keys;
    }

    @Test
    void aDestinationInstructionPlansALegToTheNamedStationAndTakesTheCab() {
        // The station joins the graph on a server tick; it goes first on the track the locomotive will use.
        TrainFixtures.layTrack(5030, 5059, 64, 980);
        // The station sits one z off the loco's row 980, near its east end.
        BlockPos stationPos = new BlockPos(5055, 64, 981);
        TrainFixtures.station(LEVEL, stationPos, "Terminus");
        Loco loco = loco(980);
        SableTrain train = loco.train();
        FakePlayer conductor = seated(loco.plotSeat());
        try {
            CompoundTag text = new CompoundTag();
            // The glob "Termin*" must match "Terminus".
            text.putString("Text", "Termin*");
            CompoundTag tag = schedule(false, entry(input("create:destination", text), input("create:delay", data("Value", 1))));
            assertEquals(List.of("loconautics.schedule.now_conductor"), handOver(scheduleItem(tag), conductor));
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            // Steps the runtime, at most 200 times, until it leaves PRE_TRANSIT.
            for (int t = 0; t < 200 && runtime.state == SableScheduleRuntime.State.PRE_TRANSIT; t++) SableScheduleRuntime.tick(train, loco.controller());
            // heldReason goes into the failure message to show why no leg was planned.
            assertEquals(SableScheduleRuntime.State.IN_TRANSIT, runtime.state, "a leg is planned: " + runtime.heldReason());
            assertEquals("Terminus", runtime.targetStation().name, "the glob matched the station");
            assertTrue(loco.controller().isScheduleControlled(), "the schedule drives the cab");
            // Non-zero power means the schedule has moved the controller's lever.
            assertTrue(loco.controller().getCurrentPower() != 0, "and opens the lever");
        } finally {
            unseat(conductor);
            loco.remove();
            TrainFixtures.clearTrackRow(null, 5030, 5059, 64, 980);
            LEVEL.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** A lit blaze burner in place of the loco's seat, facing its controller. */
    private static BlazeBurnerBlockEntity blazeAtSeat(Loco loco) {
        // The burner replaces the seat block at the same spot, facing the controller. HEAT_LEVEL
        // KINDLED makes it lit, which a burner needs before it can drive.
        LEVEL.setBlock(loco.plotSeat(), AllBlocks.BLAZE_BURNER.get().defaultBlockState()
                .setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.KINDLED), 3);
        return (BlazeBurnerBlockEntity) LEVEL.getBlockEntity(loco.plotSeat());
    }

    /** A fresh player right-clicks the block with the stack; the player, keeping the message keys shown. */
    private static Dispatcher clickBlock(ItemStack stack, BlockPos pos) {
        Dispatcher dispatcher = new Dispatcher();
        // Not sneaking, so the click is a plain use of the stack on the block.
        ItemUseFixtures.useOn(dispatcher, stack, pos, Direction.UP);
        return dispatcher;
    }

    @Test
    void aLitBlazeBurnerTakesTheScheduleDrivesAndHandsItBack() {
        Loco loco = loco(985);
        SableTrain train = loco.train();
        try {
            BlazeBurnerBlockEntity blaze = blazeAtSeat(loco);
            ItemStack item = scheduleItem(createSchedule());
            assertEquals(List.of("loconautics.schedule.blaze_now_driver"), clickBlock(item, loco.plotSeat()).keys);
            assertTrue(item.isEmpty());
            // The hat is read from the server block entity taken before the handover.
            assertTrue(blaze.hat);
            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
            for (int t = 0; t < 100 && runtime.currentEntry == 0; t++) SableScheduleRuntime.tick(train, loco.controller());
            assertEquals(1, runtime.currentEntry, "the blaze drives the first instruction");

            ItemStack second = scheduleItem(createSchedule());
            // A burner already driving refuses a second schedule, and the stack stays whole.
            assertEquals(List.of("loconautics.schedule.already_assigned"), clickBlock(second, loco.plotSeat()).keys);
            assertEquals(1, second.getCount());

            Dispatcher taker = clickBlock(ItemStack.EMPTY, loco.plotSeat());
            assertEquals(List.of("loconautics.schedule.blaze_relieved"), taker.keys);
            assertFalse(blaze.hat);
            assertNull(SableScheduleRuntime.get(train.id()));
            ItemStack back = taker.getInventory().items.stream().filter(st -> !st.isEmpty()).findFirst().orElseThrow();
            // The schedule handed back holds the entry reached, 1.
            assertEquals(1, Schedule.fromTag(LEVEL.registryAccess(), back.get(AllDataComponents.TRAIN_SCHEDULE)).savedProgress);

            // An unlit burner is no driver: the click is the burner's own.
            LEVEL.setBlock(loco.plotSeat(), AllBlocks.BLAZE_BURNER.get().defaultBlockState(), 3);
            ItemStack third = scheduleItem(createSchedule());
            // An unlit burner shows no message and leaves the schedule in hand.
            assertEquals(List.of(), clickBlock(third, loco.plotSeat()).keys);
            assertEquals(1, third.getCount());
        } finally {
            loco.remove();
        }
    }

    @Test
    void breakingTheOnlyHattedBlazeDropsTheScheduleThere() {
        Loco loco = loco(995);
        SableTrain train = loco.train();
        try {
            BlazeBurnerBlockEntity blaze = blazeAtSeat(loco);
            assertEquals(List.of("loconautics.schedule.blaze_now_driver"), clickBlock(scheduleItem(createSchedule()), loco.plotSeat()).keys);
            // A fresh player breaks the burner through its game mode, as a player would.
            new Dispatcher().gameMode.destroyBlock(loco.plotSeat());
            assertFalse(blaze.hat);
            assertNull(SableScheduleRuntime.get(train.id()));
            // The burner's own drops may lie here too, so only items carrying schedule data are
            // counted.
            List<ItemEntity> dropped = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(loco.plotSeat()).inflate(1),
                    e -> e.getItem().has(AllDataComponents.TRAIN_SCHEDULE));
            assertEquals(1, dropped.size());
            assertEquals(createSchedule().getList("Entries", 10),
                    dropped.get(0).getItem().get(AllDataComponents.TRAIN_SCHEDULE).getList("Entries", 10));
            dropped.get(0).discard();
        } finally {
            loco.remove();
        }
    }
}
