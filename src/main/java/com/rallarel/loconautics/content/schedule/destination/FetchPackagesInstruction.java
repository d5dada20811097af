/*
 * Postal schedule step for collecting packages: it reports itself as not delivering and plans
 * through PostalPlan.fetch, with the label text as the address and the PostStation entry as the
 * station.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.content.trainmail.PostalPlan;
import com.rallarel.loconautics.content.trainmail.SablePostalWorld;

import net.minecraft.resources.ResourceLocation;

/** Fetches packages for the given address, planned through PostalPlan.fetch. */
public class FetchPackagesInstruction extends PostalInstruction {
    /**
     * Same label text that plan passes as the address.
     */
    public String getFilter() {
        return getLabelText();
    }

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("package_retrieval");
    }

    @Override
    public boolean loconautics$delivers() {
        return false;
    }

    @Override
    protected PostalPlan.Step<SchedulePath> plan(SablePostalWorld world) {
        return PostalPlan.fetch(world, getLabelText(), textData("PostStation"));
    }
}
