// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleEntry.
package com.simibubi.create.content.trains.schedule;

public class ScheduleEntry {
}
