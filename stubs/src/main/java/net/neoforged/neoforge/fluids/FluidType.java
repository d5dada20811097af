// Stand-in for NeoForge: net.neoforged.neoforge.fluids.FluidType.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public static class Properties {
    }
}
