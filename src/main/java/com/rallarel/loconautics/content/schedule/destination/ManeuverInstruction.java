/*
 * Schedule step that starts a maneuver toward the runtime's former cars at a clamped percentage
 * and completes at once, without conditions.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.SchedulePath;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Starts a maneuver at the configured percent for the cars left behind. */
public class ManeuverInstruction extends ScheduleInstruction {

    public ManeuverInstruction() {
        data.putInt("Value", 10);
    }

    @Override
    public ResourceLocation getId() {
        return LoconauticsConstants.id("maneuver");
    }

    /**
     * Values of 0 or below give 10, and values above 75 give 75; for example 5 stays 5 and 90
     * becomes 75.
     */
    public int percent() {
        int value = intData("Value");

        // No positive value given, default to 10 percent
        if (value <= 0) return 10;

        // Capped at 75 percent
        return Math.min(value, 75);
    }

    @Override
    public boolean supportsConditions() {
        return false;
    }

    @Override
    public @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level) {
        // Passes the former set as stored, even when it is empty.
        runtime.startManeuver(runtime.former(), percent());
        return finishInstant(runtime);
    }
}
