// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction.
package com.simibubi.create.content.trains.schedule.destination;

public class ScheduleInstruction {
}
