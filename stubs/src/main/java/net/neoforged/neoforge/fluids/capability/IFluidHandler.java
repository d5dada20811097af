// Stand-in for NeoForge: net.neoforged.neoforge.fluids.capability.IFluidHandler.
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandler {
    public enum FluidAction {
        ;
    }
}
