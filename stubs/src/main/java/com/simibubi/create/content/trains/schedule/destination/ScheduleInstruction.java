// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction.
package com.simibubi.create.content.trains.schedule.destination;

import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.ScheduleDataEntry;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;

import net.minecraft.world.level.Level;

/** One step of a schedule: where to go or what to do. */
public abstract class ScheduleInstruction extends ScheduleDataEntry {
    public abstract boolean supportsConditions();

    /** Begins the step; returns the path to drive, or null when there is nothing to drive to. */
    public abstract DiscoveredPath start(ScheduleRuntime runtime, Level level);
}
