/*
 * Reuses the cargo sampling loop but measures fluid. measure counts matching millibuckets across
 * the consist and converts them to whole buckets, so the "Measure" setting has no effect here.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;

import net.createmod.catnip.data.Pair;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;

/**
 * Waits until the consist carries at least "Threshold" buckets of the fluid of the bucket in
 * slot 0 (any fluid when the slot is empty).
 */
public class FluidThresholdCondition extends CargoThresholdCondition {

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("fluid_threshold");
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(getItem(0), Component.literal("\u2265 " + getThreshold() + " buckets"));
    }

    /** Whole buckets aboard. A filter that is not a bucket names no fluid, so nothing counts. */
    @Override
    protected int measure(SableTrain train) {
        // The filter lives in the parent's private field, so it is read through getItem(0).
        ItemStack filter = getItem(0);
        int millibuckets = ConsistAccess.countFluid(train.level(), train.car().subLevelId(), carriageIndex(),
            s -> filter.isEmpty() || filter.getItem() instanceof BucketItem bucket && s.getFluid().isSame(bucket.content));
        // Integer division drops partial buckets: 2500 mB give 2, and 999 mB give 0.
        return millibuckets / 1000;
    }
}
