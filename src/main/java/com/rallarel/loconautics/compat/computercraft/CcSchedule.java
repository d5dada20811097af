/*
 * Translates between Lua tables and schedule objects in both directions. fromLua checks the outer
 * table, then entry() resolves each instruction type, build() lays the supplied data and items
 * over that type's defaults, and the same steps run for every wait condition inside each condition
 * column. toLua walks a schedule the other way into nested insertion-ordered maps. The small
 * array/map/string helpers throw LuaException on the wrong shape, so any malformed piece aborts
 * the whole conversion and the caller gets a Lua error instead of a partial schedule.
 */
package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.content.schedule.IScheduleInput;
import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.content.schedule.ScheduleEntry;
import com.rallarel.loconautics.content.schedule.condition.ScheduleWaitCondition;
import com.rallarel.loconautics.content.schedule.destination.ScheduleInstruction;

import dan200.computercraft.api.lua.LuaException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Converts Lua tables into train schedules and back.
 */
public final class CcSchedule {
    private CcSchedule() {
    }

    /**
     * Builds a schedule from its Lua form: {@code cyclic} (default true) and a non-empty
     * {@code entries} list. Each entry has an {@code instruction} type id and optional
     * {@code data}, {@code items} and {@code conditions} (a list of columns, each a list of
     * condition tables with a {@code type} id and optional {@code data} and {@code items}).
     * Data fields are written as NBT values; booleans are stored as 0/1.
     *
     * @throws LuaException on unknown type ids, unknown item ids or malformed tables
     */
    public static Schedule fromLua(HolderLookup.Provider registries, Map<?, ?> table) throws LuaException {
        // bool returns the fallback for anything that is not a Boolean, so a missing key or a
        // value such as a string both leave the schedule cyclic.
        Schedule schedule = new Schedule();
        schedule.cyclic = bool(table.get("cyclic"), true);
        // A missing entries key becomes an empty list and is rejected just below; a non-table
        // value fails inside array with "list must be a table".
        List<?> entries = array(table.get("entries"));
        if (entries.isEmpty()) {
            throw new LuaException("schedule needs at least one entry");
        }
        for (Object raw : entries) {
            // The first malformed entry throws, so no schedule is returned unless every entry
            // converts.
            schedule.entries.add(entry(registries, map(raw, "entry")));
        }
        return schedule;
    }

    /** Reads a schedule back as a plain Lua-shaped table. */
    public static Map<String, Object> toLua(Schedule schedule) {
        // LinkedHashMap keeps insertion order, so cyclic comes before entries when the table is
        // iterated.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("cyclic", schedule.cyclic);
        List<Object> entries = new ArrayList<>();
        for (ScheduleEntry entry : schedule.entries) {
            Map<String, Object> line = new LinkedHashMap<>();
            // The full namespaced id is written, and resolve accepts that exact form, so the value
            // can be handed back to fromLua.
            line.put("instruction", entry.instruction.getId().toString());
            line.put("data", readData(entry.instruction));
            line.put("items", readItems(entry.instruction));
            // One inner list per condition column, matching the nested shape entry() reads.
            List<Object> columns = new ArrayList<>();
            for (List<ScheduleWaitCondition> column : entry.conditions) {
                List<Object> conditions = new ArrayList<>();
                for (ScheduleWaitCondition condition : column) {
                    Map<String, Object> shown = new LinkedHashMap<>();
                    shown.put("type", condition.getId().toString());
                    shown.put("data", readData(condition));
                    shown.put("items", readItems(condition));
                    conditions.add(shown);
                }
                columns.add(conditions);
            }
            line.put("conditions", columns);
            entries.add(line);
        }
        out.put("entries", entries);
        return out;
    }

    private static ScheduleEntry entry(HolderLookup.Provider registries, Map<?, ?> raw) throws LuaException {
        // The instruction object is whatever the matching supplier returns, already filled with
        // the table's data and items before conditions are looked at.
        ScheduleInstruction instruction = build(registries, raw,
                resolve(Schedule.INSTRUCTION_TYPES, string(raw.get("instruction"), "instruction")));
        ScheduleEntry entry = new ScheduleEntry();
        entry.instruction = instruction;
        // When the instruction takes no conditions, any conditions given in the table are skipped
        // without an error.
        if (!instruction.supportsConditions()) {
            return entry;
        }
        // Each inner list is one column of conditions.
        for (Object column : array(raw.get("conditions"))) {
            List<ScheduleWaitCondition> group = new ArrayList<>();
            for (Object one : array(column)) {
                Map<?, ?> conditionTable = map(one, "condition");
                group.add(build(registries, conditionTable,
                        resolve(Schedule.CONDITION_TYPES, string(conditionTable.get("type"), "type"))));
            }
            entry.conditions.add(group);
        }
        return entry;
    }

    /**
     * Overlays the table's data onto a copy of the target's defaults, hands the merged tag to
     * setData, and only then fills the item slots.
     */
    private static <T extends IScheduleInput> T build(HolderLookup.Provider registries, Map<?, ?> raw, T target)
            throws LuaException {
        // Start from the declared defaults so fields the table omits keep their values.
        CompoundTag data = target.getData().copy();
        Object supplied = raw.get("data");
        if (supplied != null) {
            // Keys go through String.valueOf, so every key becomes a string tag name whatever its
            // Lua type.
            for (Map.Entry<?, ?> field : map(supplied, "data").entrySet()) {
                write(data, String.valueOf(field.getKey()), field.getValue());
            }
        }
        target.setData(registries, data);
        // `items` in Lua is a 1-based list; slots past its end are left untouched.
        List<?> items = array(raw.get("items"));
        // Both bounds apply: with three items and two targeted slots, only slots 0 and 1 are set
        // and the third item is ignored.
        for (int slot = 0; slot < items.size() && slot < target.slotsTargeted(); slot++) {
            target.setItem(slot, item(string(items.get(slot), "item id")));
        }
        return target;
    }

    /**
     * Matches either the exact parsed id or, when the name has no colon, any id whose path equals
     * the name; the first match in list order wins, so a bare "foo" picks the earliest "ns:foo".
     */
    private static <T> T resolve(List<Pair<ResourceLocation, Supplier<? extends T>>> types,
                                 String name) throws LuaException {
        // tryParse gives null for text that is not a valid id, and equals(null) is false, so such
        // names can only match through the bare-path rule.
        ResourceLocation exact = ResourceLocation.tryParse(name);
        List<String> known = new ArrayList<>();
        for (Pair<ResourceLocation, Supplier<? extends T>> pair : types) {
            ResourceLocation id = pair.getFirst();
            known.add(id.toString());
            if (id.equals(exact) || (!name.contains(":") && id.getPath().equals(name))) {
                return pair.getSecond().get();
            }
        }
        throw new LuaException("unknown schedule type \"" + name + "\", known types are "
                + String.join(", ", known));
    }

    /**
     * Maps one Lua value to an NBT tag: whole numbers become ints, so 3.0 is stored as 3 while 2.5
     * stays a double.
     */
    private static void write(CompoundTag tag, String key, Object value) throws LuaException {
        if (value instanceof String s) {
            tag.putString(key, s);
        } else if (value instanceof Boolean b) {
            tag.putInt(key, b ? 1 : 0);
        } else if (value instanceof Number number) {
            double d = number.doubleValue();
            // rint of an infinity is the same infinity, so infinities are excluded here to keep
            // them as doubles instead of casting them to int.
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                tag.putInt(key, (int) d);
            } else {
                tag.putDouble(key, d);
            }
        } else if (value instanceof Map<?, ?> nested) {
            CompoundTag child = new CompoundTag();
            for (Map.Entry<?, ?> field : nested.entrySet()) {
                write(child, String.valueOf(field.getKey()), field.getValue());
            }
            tag.put(key, child);
        } else {
            throw new LuaException("field \"" + key + "\" must be a string, number, boolean or table");
        }
    }

    /**
     * Every numeric tag is read back as a double, so a boolean written as int 1 returns as 1.0;
     * tags that are neither numeric nor strings are left out.
     */
    private static Map<String, Object> readData(IScheduleInput input) {
        Map<String, Object> out = new LinkedHashMap<>();
        CompoundTag data = input.getData();
        for (String key : data.getAllKeys()) {
            Tag value = data.get(key);
            if (value instanceof NumericTag number) {
                out.put(key, number.getAsDouble());
            } else if (value instanceof StringTag) {
                out.put(key, data.getString(key));
            }
        }
        return out;
    }

    private static List<Object> readItems(IScheduleInput input) {
        List<Object> out = new ArrayList<>();
        for (int slot = 0; slot < input.slotsTargeted(); slot++) {
            ItemStack stack = input.getItem(slot);
            // Empty slots still produce an entry, so the list positions line up with the slot
            // indexes.
            out.add(stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
        return out;
    }

    private static ItemStack item(String id) throws LuaException {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // Rejects both text that does not parse as an id and ids that are not in the item
        // registry.
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) {
            throw new LuaException("unknown item id \"" + id + "\"");
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(key));
    }

    // Accepts a Java list or a dense 1-based Lua table.
    private static List<?> array(Object value) throws LuaException {
        // A null value counts as an empty list, which makes every list field optional.
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return list;
        }
        Map<?, ?> table = map(value, "list");
        List<Object> out = new ArrayList<>();
        // Lua numbers usually arrive as Double keys, so 1.0 is tried before Integer 1; any gap
        // throws, e.g. {1=a, 3=b} has size 2 and fails on index 2.
        for (int index = 1; index <= table.size(); index++) {
            Object element = table.get((double) index);
            if (element == null) {
                element = table.get(index);
            }
            if (element == null) {
                throw new LuaException("list is missing index " + index + ", it must be dense");
            }
            out.add(element);
        }
        return out;
    }

    /**
     * The what text only labels the error message.
     */
    private static Map<?, ?> map(Object value, String what) throws LuaException {
        if (value instanceof Map<?, ?> table) {
            return table;
        }
        throw new LuaException(what + " must be a table");
    }

    private static String string(Object value, String what) throws LuaException {
        if (value instanceof String s) {
            return s;
        }
        throw new LuaException(what + " must be a string");
    }

    /**
     * Null and every non-Boolean value fall back rather than throwing.
     */
    private static boolean bool(Object value, boolean fallback) {
        return value instanceof Boolean b ? b : fallback;
    }
}
