/*
 * Ends a schedule wait once the carriage's combined item and fluid count has stayed the same for
 * the configured wait time. tickCompletion runs with a context tag that holds its progress under
 * Time, SinceSample and Signature. It samples cargo through cargoSignature only when SinceSample
 * reaches SAMPLE_RATE, and a signature that differs from the stored one resets the timer.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;
import com.simibubi.create.foundation.utility.CreateLang;

import net.createmod.catnip.data.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Waits until the carriage's item and fluid contents have stayed unchanged for the configured time.
 * The contents are sampled every SAMPLE_RATE ticks; any change restarts the timer.
 */
public class IdleCargoCondition extends TimedWaitCondition {

    private static final int SAMPLE_RATE = 20;

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(
            ItemStack.EMPTY,
            CreateLang.translateDirect("schedule.condition.idle_short", formatTime(true))
            );
    }

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("idle");
    }

    @Override
    public boolean needsBody() {
        return true;
    }

    /**
     * Folds both counts into one int, so the timer restarts only when this value changes; for
     * example 2 items and 5 fluid give 2*31+5 = 67.
     */
    private int cargoSignature(SableTrain train) {
        int items = ConsistAccess.countItems(train.level(), train.car().subLevelId(), carriageIndex(), s -> true);
        int fluids = ConsistAccess.countFluid(train.level(), train.car().subLevelId(), carriageIndex(), s -> true);
        return items * 31 + fluids;
    }

    @Override
    public boolean tickCompletion(Level level, SableTrain train, CompoundTag context) {
        int timer = context.getInt("Time");
        int last = context.getInt("SinceSample");

        // SinceSample is 0 in a fresh context, so the first sample comes on the 21st call. That
        // first sample always stores the signature and resets the timer, because Signature is not
        // yet present.
        if (last >= SAMPLE_RATE) {
            int sig = cargoSignature(train);
            if (!context.contains("Signature") || context.getInt("Signature") != sig) {
                context.putInt("Signature", sig);
                timer = 0;
            }
            last = 0;
        }

        context.putInt("SinceSample", last + 1);
        context.putInt("Time", timer + 1);
        requestDisplayIfNecessary(context, timer);
        // Compares the timer value from before the increment, and the comparison is strictly
        // greater, so the wait ends only after the timer passes totalWaitTicks since the last
        // reset.
        return timer > totalWaitTicks();
    }
}
