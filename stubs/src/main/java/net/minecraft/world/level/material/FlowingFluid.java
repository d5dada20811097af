// Stand-in for Minecraft: net.minecraft.world.level.material.FlowingFluid.
package net.minecraft.world.level.material;

/** A fluid with a source form and a flowing form. */
public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    /**
     * Both state makers ignore falling here, whereas Minecraft's stores it in the FALLING
     * property.
     */
    public FluidState getSource(boolean falling) {
        return new FluidState(getSource(), 8);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount);
    }

    @Override
    public int getAmount(FluidState state) {
        return state.storedAmount();
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }
}
