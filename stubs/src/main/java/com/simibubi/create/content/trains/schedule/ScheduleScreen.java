// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleScreen.
package com.simibubi.create.content.trains.schedule;

public class ScheduleScreen {
}
