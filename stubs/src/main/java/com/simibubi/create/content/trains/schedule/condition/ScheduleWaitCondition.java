// Stand-in for Create: com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition.
package com.simibubi.create.content.trains.schedule.condition;

public class ScheduleWaitCondition {
}
