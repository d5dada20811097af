// Stand-in for Create: com.simibubi.create.content.trains.schedule.Schedule.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.DeliverPackagesInstruction;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.schedule.destination.FetchPackagesInstruction;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A train schedule: its entries, whether it repeats, and where it stopped. Saved as "Entries" (each an
 * "Instruction" and "Columns" of "Conditions"; every input its "Id", "Data" and, with item slots, "Items"),
 * "Cyclic" and "Progress".
 */
public class Schedule {
    public static final List<Pair<ResourceLocation, Supplier<? extends ScheduleInstruction>>> INSTRUCTION_TYPES = new ArrayList<>();
    public static final List<Pair<ResourceLocation, Supplier<? extends ScheduleWaitCondition>>> CONDITION_TYPES = new ArrayList<>();

    static {
        // Only three instruction types are registered here, while Create also registers others,
        // such as renaming the train and changing its throttle, so entries saved with those ids
        // are skipped by fromTag.
        INSTRUCTION_TYPES.add(Pair.of(new DestinationInstruction().getId(), DestinationInstruction::new));
        INSTRUCTION_TYPES.add(Pair.of(new FetchPackagesInstruction().getId(), FetchPackagesInstruction::new));
        INSTRUCTION_TYPES.add(Pair.of(new DeliverPackagesInstruction().getId(), DeliverPackagesInstruction::new));
        for (String path : List.of("delay", "time_of_day", "item_threshold", "fluid_threshold", "redstone_link",
                "player_count", "idle", "unloaded", "powered")) {
            ResourceLocation id = Create.asResource(path);
            // Every condition id builds the same generic holder here, whereas Create has its own
            // class for each condition, with its own fields, editor widgets and checks while the
            // train waits.
            CONDITION_TYPES.add(Pair.of(id, () -> new WaitCondition(id)));
        }
    }

    public List<ScheduleEntry> entries = new ArrayList<>();
    public boolean cyclic = true;
    public int savedProgress;

    public CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ScheduleEntry entry : entries) {
            CompoundTag e = new CompoundTag();
            e.put("Instruction", writeInput(registries, entry.instruction));
            ListTag columns = new ListTag();
            for (List<ScheduleWaitCondition> column : entry.conditions) {
                ListTag conditions = new ListTag();
                column.forEach(c -> conditions.add(writeInput(registries, c)));
                CompoundTag col = new CompoundTag();
                col.put("Conditions", conditions);
                columns.add(col);
            }
            e.put("Columns", columns);
            list.add(e);
        }
        tag.put("Entries", list);
        tag.putBoolean("Cyclic", cyclic);
        tag.putInt("Progress", savedProgress);
        return tag;
    }

    private static CompoundTag writeInput(HolderLookup.Provider registries, IScheduleInput input) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", input.getId().toString());
        tag.put("Data", input.getData().copy());
        if (input.slotsTargeted() > 0) {
            ListTag items = new ListTag();
            for (int slot = 0; slot < input.slotsTargeted(); slot++)
                items.add(input.getItem(slot).saveOptional(registries));
            tag.put("Items", items);
        }
        return tag;
    }

    public static Schedule fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        Schedule schedule = new Schedule();
        if (tag.contains("Cyclic"))
            schedule.cyclic = tag.getBoolean("Cyclic");
        schedule.savedProgress = tag.getInt("Progress");
        ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            ScheduleInstruction instruction = readInput(registries, INSTRUCTION_TYPES, e.getCompound("Instruction"));
            if (instruction == null)
                continue;
            ScheduleEntry entry = new ScheduleEntry();
            entry.instruction = instruction;
            ListTag columns = e.getList("Columns", Tag.TAG_COMPOUND);
            for (int c = 0; c < columns.size(); c++) {
                List<ScheduleWaitCondition> column = new ArrayList<>();
                ListTag conditions = columns.getCompound(c).getList("Conditions", Tag.TAG_COMPOUND);
                for (int k = 0; k < conditions.size(); k++) {
                    ScheduleWaitCondition condition = readInput(registries, CONDITION_TYPES, conditions.getCompound(k));
                    if (condition != null)
                        column.add(condition);
                }
                entry.conditions.add(column);
            }
            schedule.entries.add(entry);
        }
        return schedule;
    }

    private static <T extends IScheduleInput> T readInput(HolderLookup.Provider registries,
                                                          List<Pair<ResourceLocation, Supplier<? extends T>>> types,
                                                          CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Id"));
        for (Pair<ResourceLocation, Supplier<? extends T>> type : types)
            if (type.getFirst().equals(id)) {
                T input = type.getSecond().get();
                input.setData(registries, tag.getCompound("Data"));
                ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
                for (int slot = 0; slot < items.size(); slot++)
                    input.setItem(slot, ItemStack.parseOptional(registries, items.getCompound(slot)));
                return input;
            }
        return null;
    }

    /** A Create wait condition of any of the registered ids, kept as its id, data and items. */
    private static final class WaitCondition extends ScheduleWaitCondition {
        private final ResourceLocation id;
        private final List<ItemStack> items = new ArrayList<>();

        private WaitCondition(ResourceLocation id) {
            this.id = id;
        }

        @Override
        public ResourceLocation getId() {
            return id;
        }

        @Override
        public Pair<ItemStack, Component> getSummary() {
            return Pair.of(getItem(0), Component.translatable(id.getNamespace() + ".schedule.condition." + id.getPath()));
        }

        @Override
        public int slotsTargeted() {
            return items.size();
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            while (items.size() <= slot)
                items.add(ItemStack.EMPTY);
            items.set(slot, stack);
        }
    }
}
