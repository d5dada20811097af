package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.content.schedule.IScheduleInput;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.SchedulePath;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One instruction of a schedule entry: a leg to drive or an action to take. The runtime calls
 * {@link #start} while planning the entry; an instruction that acts rather than travels finishes
 * in that call and moves the schedule on.
 */
public abstract class ScheduleInstruction implements IScheduleInput {

    /** Settings, filled with defaults by each subclass's constructor. */
    protected CompoundTag data = new CompoundTag();

    /** Whether the entry waits out conditions after this instruction. */
    public abstract boolean supportsConditions();

    /**
     * Plans or performs the instruction. Returns the path to drive, or null when there is none
     * yet (the runtime then waits, cools down or releases the train) or when the instruction
     * already moved the schedule on.
     */
    public abstract @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level);

    @Override
    public CompoundTag getData() {
        return data;
    }

    @Override
    public void setData(HolderLookup.Provider registries, CompoundTag data) {
        // A copy, so the schedule item the tag came from is never changed through this input.
        this.data = data.copy();
    }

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
        runtime.state = SableScheduleRuntime.State.PRE_TRANSIT;
        runtime.currentEntry++;
        return null;
    }
}
