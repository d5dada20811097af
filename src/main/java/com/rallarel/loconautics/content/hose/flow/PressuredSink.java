package com.rallarel.loconautics.content.hose.flow;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A sink whose intake is driven by this mod's own hose pressure in addition to the plain
 * {@link IFluidHandler} contract.
 */
public interface PressuredSink extends IFluidHandler {

    /** Accepts fluid driven by {@code push} */
    int fill(FluidStack resource, float push, FluidAction action);

    /** Suction of {@code speed} applied to this sink */
    void pull(float speed);

    /**
     * The tank this sink actually drinks from, if it stands in for a chain of flow hops. Default is
     * none.
     */
    @Nullable
    default IFluidHandler endTank() {
        // Callers must handle null, which means the sink stands in for no other tank.
        return null;
    }
}
