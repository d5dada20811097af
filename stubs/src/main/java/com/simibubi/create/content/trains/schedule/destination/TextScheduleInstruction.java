// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.TextScheduleInstruction.
package com.simibubi.create.content.trains.schedule.destination;

public class TextScheduleInstruction {
}
