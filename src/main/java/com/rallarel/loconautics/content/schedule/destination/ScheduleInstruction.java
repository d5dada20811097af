/*
 * Base of schedule instructions, each carrying its settings in the inherited data tag. start
 * either returns a path for the runtime to drive or returns null. Instant actions use
 * finishInstant, which announces the action and then calls skip. Only skip writes the runtime's
 * state and entry index.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.ScheduleDataInput;
import com.rallarel.loconautics.content.schedule.SchedulePath;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One instruction of a schedule entry: a leg to drive or an action to take. The runtime calls
 * {@link #start} while planning the entry; an instruction that acts rather than travels finishes
 * in that call and moves the schedule on.
 */
public abstract class ScheduleInstruction extends ScheduleDataInput {

    /** Whether the entry waits out conditions after this instruction. */
    public abstract boolean supportsConditions();

    /**
     * Plans or performs the instruction. Returns the path to drive, or null when there is none
     * yet (the runtime then waits, cools down or releases the train) or when the instruction
     * already moved the schedule on.
     */
    public abstract @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level);

    /**
     * The instruction did its work in this call: the action is announced and the schedule moves
     * on to the next entry. Always null, there is nothing to drive.
     */
    protected @Nullable SchedulePath finishInstant(SableScheduleRuntime runtime) {
        runtime.announcer().action(this);
        return skip(runtime);
    }

    /**
     * Passes over this entry without acting. The runtime sees the moved index, wraps or finishes
     * past the last entry, and plans the next entry on its next tick. Always null.
     */
    protected @Nullable SchedulePath skip(SableScheduleRuntime runtime) {
        // Setting PRE_TRANSIT together with the moved index is what makes the runtime plan the
        // next entry. The index is not range-checked here, because wrapping past the last entry is
        // left to the runtime.
        runtime.state = SableScheduleRuntime.State.PRE_TRANSIT;
        runtime.currentEntry++;
        return null;
    }
}
