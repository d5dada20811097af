// Stand-in for Create: com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** A block entity that adds lines to the goggle overlay. */
public interface IHaveGoggleInformation {
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }

    /** Lists the tanks of the handler (fluid, amount and capacity in mB); false when there is nothing to show. */
    default boolean containedFluidTooltip(List<Component> tooltip, boolean isPlayerSneaking, IFluidHandler handler) {
        if (handler == null || handler.getTanks() == 0)
            return false;
        tooltip.add(Component.translatable("create.gui.goggles.fluid_container"));
        boolean isEmpty = true;
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack fluid = handler.getFluidInTank(i);
            if (fluid.isEmpty())
                continue;
            isEmpty = false;
            // This stub shows the fluid's registry id; Create shows the fluid's translated name.
            tooltip.add(Component.literal(" " + fluid.getFluid().builtInRegistryHolder().key().location()));
            tooltip.add(Component.literal(" " + fluid.getAmount() + "mB / " + handler.getTankCapacity(i) + "mB"));
        }
        if (isEmpty)
            tooltip.add(Component.literal(" " + Component.translatable("create.gui.goggles.fluid_container.capacity").getString()
                + handler.getTankCapacity(0) + "mB"));
        return true;
    }
}
