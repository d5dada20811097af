// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleRuntime.
package com.simibubi.create.content.trains.schedule;

public class ScheduleRuntime {
    public static class State {
    }
}
