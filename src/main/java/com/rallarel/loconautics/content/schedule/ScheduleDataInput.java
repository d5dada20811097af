/*
 * Keeps a schedule input's settings in one tag that subclasses seed with defaults. getData returns
 * the live tag, while setData replaces it with a copy of the tag it is given.
 */
package com.rallarel.loconautics.content.schedule;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * A schedule input that keeps its settings in its own tag: the base of instructions and wait
 * conditions.
 */
public abstract class ScheduleDataInput implements IScheduleInput {

    /** Settings, filled with defaults by each subclass's constructor. */
    protected CompoundTag data = new CompoundTag();

    @Override
    public CompoundTag getData() {
        return data;
    }

    @Override
    public void setData(HolderLookup.Provider registries, CompoundTag data) {
        // A copy, so the schedule item the tag came from is never changed through this input.
        this.data = data.copy();
    }
}
