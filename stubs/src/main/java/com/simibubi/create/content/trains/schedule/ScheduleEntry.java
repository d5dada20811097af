// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleEntry.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

/** An instruction and the columns of conditions to wait for after it (any column complete is enough). */
public class ScheduleEntry {
    public ScheduleInstruction instruction;
    public List<List<ScheduleWaitCondition>> conditions = new ArrayList<>();
}
