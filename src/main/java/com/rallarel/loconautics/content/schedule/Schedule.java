/*
 * Converts between the schedule tag and a list of entries, each an instruction plus columns of
 * wait conditions. The static lists map ids to factories: fromTag creates each input through them
 * and fills it with read, and write walks the entries back out through the private input writer.
 * Anything Schedule stores for an input goes through IScheduleInput alone, so each type decides
 * what its Data and items mean.
 */
package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.content.schedule.condition.CargoThresholdCondition;
import com.rallarel.loconautics.content.schedule.condition.FluidThresholdCondition;
import com.rallarel.loconautics.content.schedule.condition.IdleCargoCondition;
import com.rallarel.loconautics.content.schedule.condition.PlayerCountCondition;
import com.rallarel.loconautics.content.schedule.condition.RedstoneLinkCondition;
import com.rallarel.loconautics.content.schedule.condition.ScheduleWaitCondition;
import com.rallarel.loconautics.content.schedule.condition.ScheduledDelay;
import com.rallarel.loconautics.content.schedule.condition.StationPoweredCondition;
import com.rallarel.loconautics.content.schedule.condition.StationUnloadedCondition;
import com.rallarel.loconautics.content.schedule.condition.TimeOfDayCondition;
import com.rallarel.loconautics.content.schedule.destination.ChangeFireInstruction;
import com.rallarel.loconautics.content.schedule.destination.ChangeThrottleInstruction;
import com.rallarel.loconautics.content.schedule.destination.CoupleInstruction;
import com.rallarel.loconautics.content.schedule.destination.DecoupleInstruction;
import com.rallarel.loconautics.content.schedule.destination.DeliverPackagesInstruction;
import com.rallarel.loconautics.content.schedule.destination.DestinationInstruction;
import com.rallarel.loconautics.content.schedule.destination.FetchPackagesInstruction;
import com.rallarel.loconautics.content.schedule.destination.ManeuverInstruction;
import com.rallarel.loconautics.content.schedule.destination.ScheduleInstruction;
import com.rallarel.loconautics.content.schedule.destination.UnknownInstruction;
import com.rallarel.loconautics.content.schedule.destination.WaypointInstruction;
import com.rallarel.loconautics.trainphysics.SableTrain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A train schedule in the layout of Create's schedule item: "Entries" (each an "Instruction" and
 * "Columns" of "Conditions", every input an "Id", its "Data" and, with item slots, its "Items"),
 * "Cyclic" and the entry to resume at, "Progress". Reading and writing back gives the same tag:
 * a condition of an unknown id is kept whole, an instruction of an unknown id keeps its id and data.
 */
public class Schedule {

    /** Instruction types by id, in the order the editor lists them; the postal pair stays last. */
    public static final List<Pair<ResourceLocation, Supplier<? extends ScheduleInstruction>>> INSTRUCTION_TYPES = new ArrayList<>();
    /** Condition types by id. */
    public static final List<Pair<ResourceLocation, Supplier<? extends ScheduleWaitCondition>>> CONDITION_TYPES = new ArrayList<>();

    static {
        // Registration order sets the editor order and breaks ties in create, where the first
        // matching id wins. Each factory is called once here only to learn its id.
        instruction(DestinationInstruction::new);
        instruction(WaypointInstruction::new);
        instruction(ChangeThrottleInstruction::new);
        instruction(ChangeFireInstruction::new);
        instruction(CoupleInstruction::new);
        instruction(DecoupleInstruction::new);
        instruction(ManeuverInstruction::new);
        instruction(DeliverPackagesInstruction::new);
        instruction(FetchPackagesInstruction::new);

        // Conditions follow the same scheme; an id missing from this list is kept as Unrecognised
        // when read.
        condition(ScheduledDelay::new);
        condition(TimeOfDayCondition::new);
        condition(CargoThresholdCondition::new);
        condition(FluidThresholdCondition::new);
        condition(RedstoneLinkCondition::new);
        condition(PlayerCountCondition::new);
        condition(IdleCargoCondition::new);
        condition(StationUnloadedCondition::new);
        condition(StationPoweredCondition::new);
    }

    /**
     * Read and written in list order, so entry order survives a round trip.
     */
    public List<ScheduleEntry> entries = new ArrayList<>();
    /** Starts again at the first entry after the last one. */
    public boolean cyclic = true;
    /** The entry a newly assigned schedule starts at. */
    public int savedProgress;

    /** Create's id of an instruction or condition this mod runs, e.g. "create:destination". */
    public static ResourceLocation portedId(String path) {
        // Only the namespace is fixed; the path is used as given, so portedId("destination") gives
        // create:destination.
        return ResourceLocation.fromNamespaceAndPath("create", path);
    }

    public static Schedule fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        Schedule schedule = new Schedule();
        // A missing Cyclic keeps the default of true, the same as a new schedule.
        if (tag.contains("Cyclic")) schedule.cyclic = tag.getBoolean("Cyclic");
        // A missing Progress reads as 0, the first entry.
        schedule.savedProgress = tag.getInt("Progress");

        // If Entries is missing or its elements are not compounds, vanilla returns an empty list,
        // so the result has no entries rather than throwing.
        ListTag entries = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entryTag = entries.getCompound(i);
            CompoundTag instructionTag = entryTag.getCompound("Instruction");
            // tryParse gives null instead of throwing for text that is not a valid id.
            ResourceLocation id = ResourceLocation.tryParse(instructionTag.getString("Id"));
            // An entry without a readable instruction id cannot run and is left out.
            if (id == null) continue;

            ScheduleInstruction instruction = create(INSTRUCTION_TYPES, id);
            // An unrecognised instruction id still yields an entry, keeping its id, and its Data
            // is read below like any other.
            if (instruction == null) instruction = new UnknownInstruction(id);
            // read must come after construction: the factory gives defaults and setData replaces
            // them as a whole.
            read(registries, instruction, instructionTag);

            ScheduleEntry entry = new ScheduleEntry();
            entry.instruction = instruction;
            ListTag columns = entryTag.getList("Columns", Tag.TAG_COMPOUND);
            for (int c = 0; c < columns.size(); c++) {
                List<ScheduleWaitCondition> column = new ArrayList<>();
                ListTag conditions = columns.getCompound(c).getList("Conditions", Tag.TAG_COMPOUND);
                for (int k = 0; k < conditions.size(); k++) {
                    CompoundTag conditionTag = conditions.getCompound(k);
                    ResourceLocation conditionId = ResourceLocation.tryParse(conditionTag.getString("Id"));
                    // A condition without a readable id is left out, like such an entry.
                    if (conditionId == null) continue;
                    ScheduleWaitCondition condition = create(CONDITION_TYPES, conditionId);
                    if (condition == null) {
                        // The whole condition tag, Items included, is kept; read is skipped
                        // because there is no type to receive it.
                        column.add(new Unrecognised(conditionId, conditionTag));
                        continue;
                    }
                    read(registries, condition, conditionTag);
                    column.add(condition);
                }
                // A column is added even when all of its conditions were dropped, so the column
                // count and order survive.
                entry.conditions.add(column);
            }
            schedule.entries.add(entry);
        }
        return schedule;
    }

    public CompoundTag write(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ScheduleEntry entry : entries) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.put("Instruction", write(registries, entry.instruction));
            ListTag columns = new ListTag();
            for (List<ScheduleWaitCondition> column : entry.conditions) {
                ListTag conditions = new ListTag();
                // Conditions keep their order within each column; each goes through the input
                // writer below.
                for (ScheduleWaitCondition condition : column) conditions.add(write(registries, condition));
                CompoundTag columnTag = new CompoundTag();
                columnTag.put("Conditions", conditions);
                columns.add(columnTag);
            }
            entryTag.put("Columns", columns);
            list.add(entryTag);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Entries", list);
        // Cyclic and Progress are always written, so a tag that lacked them gains both keys after
        // a read and write.
        tag.putBoolean("Cyclic", cyclic);
        tag.putInt("Progress", savedProgress);
        return tag;
    }

    private static void instruction(Supplier<? extends ScheduleInstruction> factory) {
        // Builds one throwaway instance per type when the class loads, only to read its id. Each
        // type therefore needs a no-argument constructor whose getId works without data.
        INSTRUCTION_TYPES.add(Pair.of(factory.get().getId(), factory));
    }

    private static void condition(Supplier<? extends ScheduleWaitCondition> factory) {
        CONDITION_TYPES.add(Pair.of(factory.get().getId(), factory));
    }

    /** A fresh input of the first type registered under the id, null for an unknown id. */
    @Nullable
    private static <T> T create(List<Pair<ResourceLocation, Supplier<? extends T>>> types, ResourceLocation id) {
        for (Pair<ResourceLocation, Supplier<? extends T>> type : types) {
            // Linear search. Each call builds a new instance, so no two entries share an input.
            if (type.getFirst().equals(id)) return type.getSecond().get();
        }
        return null;
    }

    private static void read(HolderLookup.Provider registries, IScheduleInput input, CompoundTag tag) {
        // Missing Data reads as an empty compound, which setData then treats as all defaults.
        input.setData(registries, tag.getCompound("Data"));
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        // Bounded by both counts: saved items past slotsTargeted are ignored, and slots with no
        // saved item keep the input's defaults. For example, 3 saved items read into a 1-slot
        // input set only slot 0.
        for (int slot = 0; slot < items.size() && slot < input.slotsTargeted(); slot++) {
            // parseOptional gives an empty stack for an empty item tag.
            input.setItem(slot, ItemStack.parseOptional(registries, items.getCompound(slot)));
        }
    }

    private static CompoundTag write(HolderLookup.Provider registries, IScheduleInput input) {
        // A copy is returned, so changes to the written tag never reach the kept one.
        if (input instanceof Unrecognised unknown) return unknown.tag.copy();
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", input.getId().toString());
        // Copied so the written tag and the live input never share one compound.
        tag.put("Data", input.getData().copy());
        if (input.slotsTargeted() > 0) {
            ListTag items = new ListTag();
            // Every slot is written, empty ones included, so slot positions line up when read
            // back.
            for (int slot = 0; slot < input.slotsTargeted(); slot++) items.add(input.getItem(slot).saveOptional(registries));
            tag.put("Items", items);
        }
        return tag;
    }

    /**
     * A condition of an id no type is registered for. The tag is kept whole so the schedule writes
     * it back unchanged; like an unknown instruction it does not hold the train and is met at once.
     */
    private static final class Unrecognised extends ScheduleWaitCondition {

        private final CompoundTag tag;
        private final ResourceLocation id;

        private Unrecognised(ResourceLocation id, CompoundTag tag) {
            this.id = id;
            // Copied so later edits to the source tag cannot change what is written back.
            this.tag = tag.copy();
            // data is the parent's settings field; filling it makes getData return the stored
            // Data, as it does for other inputs.
            this.data = tag.getCompound("Data").copy();
        }

        @Override
        public ResourceLocation getId() {
            return id;
        }

        @Override
        public Pair<ItemStack, Component> getSummary() {
            // Shown with no icon and its raw id as the text.
            return Pair.of(ItemStack.EMPTY, Component.literal(id.toString()));
        }

        @Override
        public boolean tickCompletion(Level level, SableTrain train, CompoundTag context) {
            // Ignores the level, the train and the context entirely.
            return true;
        }
    }
}
