// Stand-in for Create: com.simibubi.create.content.trains.schedule.Schedule.
package com.simibubi.create.content.trains.schedule;

public class Schedule {
}
