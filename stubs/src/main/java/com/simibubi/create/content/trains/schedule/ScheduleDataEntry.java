// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleDataEntry.
package com.simibubi.create.content.trains.schedule;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** A schedule input keeping its settings in a compound tag. */
public abstract class ScheduleDataEntry implements IScheduleInput {
    protected CompoundTag data = new CompoundTag();

    @Override
    public CompoundTag getData() {
        return data;
    }

    @Override
    public void setData(HolderLookup.Provider registries, CompoundTag data) {
        this.data = data;
    }

    protected String textData(String key) {
        return data.getString(key);
    }

    protected int intData(String key) {
        return data.getInt(key);
    }
}
