package com.rallarel.loconautics.compat.create.psi;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Capability-slot bridge for the fluid half of a PSI, alongside {@link SablePsiItemHost}.
 */
public interface SablePsiFluidHost {

    /**
     * Passing null clears the slot; unlink does this on the partner side.
     */
    void loconautics$setFluidCapability(@Nullable IFluidHandler handler);
}
