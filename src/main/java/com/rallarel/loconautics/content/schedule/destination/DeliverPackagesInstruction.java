/*
 * Postal schedule step for deliveries: it reports itself as delivering and plans through
 * PostalPlan.deliver, with the label text as the address and the PostStation text entry as the
 * station, while PostalInstruction runs the result.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.content.trainmail.PostalPlan;
import com.rallarel.loconautics.content.trainmail.SablePostalWorld;

import net.minecraft.resources.ResourceLocation;

/** Delivers packages for the given address, planned through PostalPlan.deliver. */
public class DeliverPackagesInstruction extends PostalInstruction {

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("package_delivery");
    }

    @Override
    public boolean loconautics$delivers() {
        return true;
    }

    @Override
    protected PostalPlan.Step<SchedulePath> plan(SablePostalWorld world) {
        return PostalPlan.deliver(world, getLabelText(), textData("PostStation"));
    }
}
