/*
 * Base for instructions whose main setting is the Text entry.
 */
package com.rallarel.loconautics.content.schedule.destination;

public abstract class TextScheduleInstruction extends ScheduleInstruction {
    protected String getLabelText() {
        return textData("Text");
    }
}
