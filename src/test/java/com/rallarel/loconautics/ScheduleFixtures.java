/*
 * Builds the saved NBT shapes of train schedules and their progress by hand, and Create Schedule
 * objects, for tests. entry, stop and schedule nest into one another. A schedule is a non-cyclic
 * list of entries; an entry holds an instruction with an Id and a Data.Text station name, plus a
 * list of condition columns; stop fills one column with one condition. waitingAtTheFirstStop and
 * waitingAtTheDepot write that shape, with matching progress, into ScheduleProgressStore, so a
 * train appears part way through a wait. forgetSchedule drops both the running and the stored
 * state.
 */
package com.rallarel.loconautics;

import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.ScheduleProgressStore;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.destination.DeliverPackagesInstruction;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/** Train schedules as saved (their entries, their progress and the schedule item) and as Create holds them, for the tests of trains that run them. */
public final class ScheduleFixtures {
    private ScheduleFixtures() {
    }

    /** An entry whose instruction (id) names the station, with no wait. */
    public static CompoundTag entry(String id, String station) {
        // Columns is left as an empty list, so a bare entry carries no wait conditions.
        CompoundTag instruction = new CompoundTag(), data = new CompoundTag(), entry = new CompoundTag();
        data.putString("Text", station);
        instruction.putString("Id", id);
        instruction.put("Data", data);
        entry.put("Instruction", instruction);
        entry.put("Columns", new ListTag());
        return entry;
    }

    /** A stop at the station that waits on one condition. */
    public static CompoundTag stop(String station, String wait, CompoundTag data) {
        // The Columns list that entry sets is replaced below by one holding a single column.
        CompoundTag entry = entry("create:destination", station), condition = new CompoundTag();
        condition.putString("Id", wait);
        condition.put("Data", data);
        ListTag conditions = new ListTag(), columns = new ListTag();
        conditions.add(condition);
        // Each column is a compound with its own Conditions list. Here both lists hold one
        // element, which matches the single int in waitingAtTheFirstStop's ConditionProgress.
        CompoundTag column = new CompoundTag();
        column.put("Conditions", conditions);
        columns.add(column);
        entry.put("Columns", columns);
        return entry;
    }

    /** A schedule of the entries that does not loop. */
    public static CompoundTag schedule(CompoundTag... entries) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (CompoundTag entry : entries) list.add(entry);
        tag.put("Entries", list);
        tag.putBoolean("Cyclic", false);
        return tag;
    }

    /** A schedule item holding the schedule. */
    public static ItemStack scheduleItem(CompoundTag schedule) {
        ItemStack item = AllItems.SCHEDULE.asStack();
        // The schedule tag is stored on the stack as a data component; it is not read back or
        // checked here.
        item.set(AllDataComponents.TRAIN_SCHEDULE, schedule);
        return item;
    }

    /** A Create schedule of one package delivery at the named station. */
    public static Schedule delivery(String station) {
        DeliverPackagesInstruction delivery = new DeliverPackagesInstruction();
        CompoundTag data = new CompoundTag();
        data.putString("Text", station);
        // setData needs the level's registry access. The station goes under the same Text key that
        // entry writes.
        delivery.setData(TestServer.level().registryAccess(), data);
        ScheduleEntry entry = new ScheduleEntry();
        entry.instruction = delivery;
        Schedule schedule = new Schedule();
        schedule.entries.add(entry);
        return schedule;
    }

    /** The progress of a train that has arrived at its first stop and waits there, with the wait's context so far. */
    public static CompoundTag waitingAtTheFirstStop(CompoundTag context) {
        CompoundTag progress = new CompoundTag();
        // Index 0 with Phase POST_TRANSIT puts the train at its first entry after arriving.
        // ConditionProgress holds one 0 for the single column, and ConditionContext holds the one
        // context passed in.
        progress.putInt("Index", 0);
        progress.putString("Phase", "POST_TRANSIT");
        progress.putBoolean("Running", true);
        progress.put("ConditionProgress", new IntArrayTag(new int[] {0}));
        ListTag contexts = new ListTag();
        contexts.add(context);
        progress.put("ConditionContext", contexts);
        return progress;
    }

    /** The saved train waits at its first stop, the Depot, for the seconds, the ticks counted so far, and its schedule then ends. */
    public static void waitingAtTheDepot(MinecraftServer server, UUID train, int seconds, int countedTicks) {
        CompoundTag delay = new CompoundTag(), counted = new CompoundTag();
        delay.putInt("Value", seconds);
        delay.putInt("TimeUnit", 1);
        // Time carries the ticks the delay has counted so far. For example, seconds 5 with
        // countedTicks 60 resumes a wait that is already part way done.
        counted.putInt("Time", countedTicks);
        // The schedule and its progress are both keyed by the train's UUID in the server's store.
        ScheduleProgressStore.get(server).putSchedule(train, schedule(stop("Depot", "create:delay", delay)));
        ScheduleProgressStore.get(server).putProgress(train, waitingAtTheFirstStop(counted));
    }

    /** Drops the train's running schedule and its saved progress. */
    public static void forgetSchedule(SableTrain train) {
        // Both the live runtime state and the stored copy are removed, so neither one keeps the
        // schedule.
        SableScheduleRuntime.clear(train.id());
        ScheduleProgressStore.get(TestServer.server()).remove(train.id());
    }
}
