// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.FetchPackagesInstruction.
package com.simibubi.create.content.trains.schedule.destination;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** A package train stop; without package logistics here it finishes at once. */
public class FetchPackagesInstruction extends TextScheduleInstruction {
    @Override
    public ResourceLocation getId() {
        return Create.asResource("package_retrieval");
    }

    @Override
    public DiscoveredPath start(ScheduleRuntime runtime, Level level) {
        runtime.state = ScheduleRuntime.State.PRE_TRANSIT;
        runtime.currentEntry++;
        return null;
    }
}
