/*
 * Schedule step that turns a stored percentage into a power limit on the runtime and completes
 * immediately.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.content.schedule.SchedulePath;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ChangeThrottleInstruction extends ScheduleInstruction {

    public ChangeThrottleInstruction() {
        // Value is a percent, so the default of 100 gives a throttle of 1.0.
        data.putInt("Value", 100);
    }

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("throttle");
    }

    @Override
    public boolean supportsConditions() {
        return false;
    }

    public float getThrottle() {
        return intData("Value") / 100.f;
    }

    @Override
    public @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level) {

        // Scales maxPower and rounds the result. Any positive throttle keeps a limit of at least
        // 1: 1% of a maxPower of 20 rounds 0.2 to 0 and is raised to 1, while 0% stays 0.
        int limit = Math.round(getThrottle() * runtime.maxPower());

        runtime.setPowerLimit(getThrottle() > 0
        ? Math.max(1, limit)
        : limit);
        return finishInstant(runtime);
    }
}
