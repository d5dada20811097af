// Stand-in for NeoForge: net.neoforged.neoforge.fluids.capability.templates.FluidTank.
package net.neoforged.neoforge.fluids.capability.templates;

public class FluidTank {
}
