/*
 * Each tick converts the set hour and minute to a clock reading with targetTicks and takes the
 * distance from that reading to now, modulo the chosen interval. It compares that distance with
 * the ticks elapsed since the previous call, whose day time is stored in the context.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.trainphysics.SableTrain;

import net.createmod.catnip.data.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Waits until the level's clock comes round to "Hour":"Minute", which repeats every interval
 * "Rotation" picks (0 every day, 1 every 12 hours, down to 9 every quarter hour). The day time of
 * the last tick is kept under "LastTime" in the context, so a clock that jumps past the time still
 * meets it.
 */
public class TimeOfDayCondition extends ScheduleWaitCondition {

    /** The repeat interval in ticks, indexed by "Rotation". */
    private static final int[] INTERVALS = {24000, 12000, 6000, 4000, 3000, 2000, 1000, 750, 500, 250};

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("time_of_day");
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(ItemStack.EMPTY, Component.literal(String.format("%02d:%02d", intData("Hour"), intData("Minute"))));
    }

    /**
     * The clock reading of the set time. Day time 0 is 6:00, and 1000 ticks make an hour. Example:
     * 8:30 gives 2500, 3:00 gives 21000.
     */
    private int targetTicks() {
        return Math.floorMod(intData("Hour") + 18, 24) * 1000 + intData("Minute") * 1000 / 60;
    }

    @Override
    public boolean tickCompletion(Level level, SableTrain train, CompoundTag context) {
        long now = train.level().getDayTime();
        // A Rotation outside 0 to 9 is clamped, so -1 reads as daily and 12 as every quarter hour.
        int interval = INTERVALS[Math.max(0, Math.min(INTERVALS.length - 1, intData("Rotation")))];
        // How long ago the clock last showed the set time. The first tick, or a clock turned back,
        // only meets it on the very tick; otherwise any pass since the last tick counts.
        long since = Math.floorMod(now - targetTicks(), interval);
        long elapsed = context.contains("LastTime") ? now - context.getLong("LastTime") : 1;
        context.putLong("LastTime", now);
        // A jump of a whole interval or more always meets the time, because since is always below
        // the interval.
        return since < Math.max(1, elapsed);
    }
}
