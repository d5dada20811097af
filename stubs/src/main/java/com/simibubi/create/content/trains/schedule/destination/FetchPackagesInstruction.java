// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.FetchPackagesInstruction.
package com.simibubi.create.content.trains.schedule.destination;

import java.util.List;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;

import net.minecraft.network.chat.Component;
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

    /** The instruction's name, then the address it is given. */
    @Override
    public List<Component> getTitleAs(String type) {
        return List.of(Component.translatable("create.schedule." + type + ".package_retrieval"), Component.literal(getLabelText()));
    }

    @Override
    public List<Component> getSecondLineTooltip(int slot) {
        return List.of(Component.translatable("create.schedule.instruction.package_retrieval.address"));
    }
}
