// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleMenu.
package com.simibubi.create.content.trains.schedule;

public class ScheduleMenu {
}
