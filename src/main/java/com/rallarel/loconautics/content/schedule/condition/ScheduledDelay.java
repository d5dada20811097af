/*
 * Counts the ticks spent at the stop in the context's "Time" and compares them with the wait that
 * TimedWaitCondition derives from "Value" and "TimeUnit". Because the count lives in the context,
 * saved progress resumes where it stopped.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.foundation.utility.CreateLang;

import net.createmod.catnip.data.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Waits a set time at the stop, counted from arrival (or from the saved count after a reload). */
public class ScheduledDelay extends TimedWaitCondition {

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(
            ItemStack.EMPTY,
            CreateLang.translateDirect("schedule.condition.delay_short", formatTime(true))
            );
    }

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("delay");
    }

    @Override
    public boolean tickCompletion(Level level, SableTrain train, CompoundTag context) {
        // Missing on the first tick, so it reads 0.
        int time = context.getInt("Time");
        context.putInt("Time", time + 1);
        // Passes the count from before this tick, so the first tick of a 5 second wait shows 5
        // remaining.
        requestDisplayIfNecessary(context, time);
        // Met once the full wait has been counted, so a delay of 0 is met on its first tick and
        // 5 seconds on the 100th.
        return time + 1 >= totalWaitTicks();
    }
}
