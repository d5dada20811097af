// Stand-in for Create: com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition.
package com.simibubi.create.content.trains.schedule.condition;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.ScheduleDataEntry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** What a train waits for before leaving a stop. */
public abstract class ScheduleWaitCondition extends ScheduleDataEntry {
}
