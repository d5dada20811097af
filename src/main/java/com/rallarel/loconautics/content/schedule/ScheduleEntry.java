/*
 * Pairs one instruction with its wait columns as plain public fields that callers read and replace
 * directly.
 */
package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.content.schedule.condition.ScheduleWaitCondition;
import com.rallarel.loconautics.content.schedule.destination.ScheduleInstruction;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a schedule: an instruction and the conditions waited out after it. Each inner list is
 * a column, a chain met in order; the first column to run out lets the train depart.
 */
public class ScheduleEntry {

    public ScheduleInstruction instruction;
    public List<List<ScheduleWaitCondition>> conditions = new ArrayList<>();

    /**
     * An empty entry: the instruction is null and there are no columns.
     */
    public ScheduleEntry() {
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show in this
     * entry.
     */
    public ScheduleEntry(ScheduleInstruction instruction, List<List<ScheduleWaitCondition>> conditions) {
        this.instruction = instruction;
        this.conditions = conditions;
    }
}
