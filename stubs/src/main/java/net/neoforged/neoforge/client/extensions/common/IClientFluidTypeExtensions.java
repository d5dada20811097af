// Stand-in for NeoForge: net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/** How a fluid type looks: its sprites and ARGB tint. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    /** The extensions registered for the fluid's type, or DEFAULT. */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        return ClientExtensionsManager.FLUID_TYPES.getOrDefault(fluid.getFluidType(), DEFAULT);
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default ResourceLocation getStillTexture(FluidStack stack) {
        return getStillTexture();
    }

    default int getTintColor(FluidStack stack) {
        return getTintColor();
    }
}
