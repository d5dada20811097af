// Stand-in for Create: com.simibubi.create.content.trains.schedule.IScheduleInput.
package com.simibubi.create.content.trains.schedule;

public class IScheduleInput {
}
