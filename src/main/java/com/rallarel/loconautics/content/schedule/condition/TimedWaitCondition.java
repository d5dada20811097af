/*
 * Shared time arithmetic for waits: a numeric value and a unit index in the data tag become a
 * total in ticks, a text label and a remaining-time entry in the context. Subclasses such as
 * ScheduledDelay do the counting.
 */
package com.rallarel.loconautics.content.schedule.condition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * A condition measured in time: "Value" counts units of "TimeUnit" (0 ticks, 1 seconds,
 * 2 minutes). Defaults to 5 seconds.
 */
public abstract class TimedWaitCondition extends ScheduleWaitCondition {

    /** Ticks per unit, indexed by "TimeUnit". */
    private static final int[] TICKS_PER_UNIT = {1, 20, 20 * 60};
    private static final String[] UNIT_SHORT = {"t", "s", "min"};
    private static final String[] UNIT_LONG = {"tick", "second", "minute"};

    /**
     * Runs before any setData, so these defaults last only until a saved tag replaces the whole
     * data tag.
     */
    protected TimedWaitCondition() {
        data.putInt("Value", 5);
        data.putInt("TimeUnit", 1);
    }

    /** The unit index, clamped into the known units, so a stored 7 reads as minutes. */
    private int unit() {
        return Math.max(0, Math.min(TICKS_PER_UNIT.length - 1, intData("TimeUnit")));
    }

    /** The whole wait in ticks. Example: 5 seconds gives 100, 2 minutes gives 2400. */
    protected int totalWaitTicks() {
        // A negative Value counts as 0, which gives a wait that is met at once.
        return Math.max(0, intData("Value")) * TICKS_PER_UNIT[unit()];
    }

    /** The wait as text: compact "5s", or spelled out "5 seconds". */
    protected Component formatTime(boolean compact) {
        int value = intData("Value");
        if (compact) return Component.literal(value + UNIT_SHORT[unit()]);
        // The plural is used for every value but 1, so 0 reads "0 seconds".
        return Component.literal(value + " " + UNIT_LONG[unit()] + (value == 1 ? "" : "s"));
    }

    /**
     * Shows the remaining wait, in whole units rounded up, under "Remaining" in the context, which
     * is saved with the progress and logged with it. Example: 5 seconds after 30 ticks shows 4,
     * after 100 shows 0.
     */
    protected void requestDisplayIfNecessary(CompoundTag context, int time) {
        int per = TICKS_PER_UNIT[unit()];
        context.putInt("Remaining", Math.max(0, (totalWaitTicks() - time + per - 1) / per));
    }
}
