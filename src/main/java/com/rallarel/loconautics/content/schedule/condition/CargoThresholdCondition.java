/*
 * Samples how much matching cargo the whole consist holds and compares it with a stored threshold.
 * tickCompletion keeps a tick counter and the last sample in the per-condition context tag. It
 * calls measure on the first tick and then once every SAMPLE_RATE ticks, and judges every tick
 * against the kept amount. FluidThresholdCondition reuses this loop with its own measure.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;

import net.createmod.catnip.data.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Waits until the consist carries at least "Threshold" of the filter item in slot 0 (any item when
 * the slot is empty), counted as items, or as stacks when "Measure" is 1. The cargo is sampled
 * every SAMPLE_RATE ticks and the last count is kept under "Amount" in the context.
 */
public class CargoThresholdCondition extends ScheduleWaitCondition {

    /**
     * Ticks between samples, so a change aboard is seen at most this many ticks late.
     */
    private static final int SAMPLE_RATE = 20;

    /** The filter, slot 0. */
    private ItemStack filter = ItemStack.EMPTY;

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("item_threshold");
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        // Example: Threshold 32 with Measure 0 reads "≥ 32 items".
        return Pair.of(filter, Component.literal("\u2265 " + getThreshold() + " " + (getMeasure() == 1 ? "stacks" : "items")));
    }

    public int getThreshold() {
        return intData("Threshold");
    }

    /** 0 counts items, 1 counts stacks. */
    public int getMeasure() {
        return intData("Measure");
    }

    @Override
    public boolean needsBody() {
        return true;
    }

    @Override
    public int slotsTargeted() {
        return 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? filter : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) filter = stack;
    }

    /** The last sampled amount, -1 before the first sample. */
    public int currentAmount(CompoundTag context) {
        return context.contains("Amount") ? context.getInt("Amount") : -1;
    }

    /** The amount now aboard, in the unit this condition counts in. */
    protected int measure(SableTrain train) {
        int items = ConsistAccess.countItems(train.level(), train.car().subLevelId(), carriageIndex(),
            s -> filter.isEmpty() || ItemStack.isSameItem(s, filter));
        // Any Measure other than 1, including unknown values, counts single items.
        if (getMeasure() != 1) return items;
        // Whole stacks of the filter item, or of 64 when any item counts. Example: 130 items of a
        // 64 stack item give 2.
        return items / (filter.isEmpty() ? 64 : filter.getMaxStackSize());
    }

    @Override
    public boolean tickCompletion(Level level, SableTrain train, CompoundTag context) {
        // Ticks since the last sample; a missing key reads as 0.
        int last = context.getInt("SinceSample");

        // The first tick samples at once; later samples follow every SAMPLE_RATE ticks.
        if (!context.contains("Amount") || last >= SAMPLE_RATE) {
            context.putInt("Amount", measure(train));
            last = 0;
        }

        // Trace: tick 1 samples and stores 1, and ticks 2 to 20 store 2 to 20. Tick 21 finds 20,
        // samples again and stores 1, so samples fall 20 ticks apart.
        context.putInt("SinceSample", last + 1);
        // Compared on every tick, so the condition stays met between samples even if cargo leaves
        // in the meantime.
        return currentAmount(context) >= getThreshold();
    }
}
