// Stand-in for Create: com.simibubi.create.content.fluids.potion.PotionFluid.
package com.simibubi.create.content.fluids.potion;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidType;

/** A potion as a fluid; it exists only in tanks and pipes, never as a world block. */
public class PotionFluid extends Fluid {
    private final FluidType type;

    public PotionFluid(FluidType type) {
        this.type = type;
    }

    @Override
    public boolean isSource(FluidState state) {
        return false;
    }

    @Override
    public int getAmount(FluidState state) {
        return 0;
    }

    @Override
    public FluidType getFluidType() {
        return type;
    }
}
