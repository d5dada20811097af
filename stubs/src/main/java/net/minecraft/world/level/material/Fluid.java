// Stand-in for Minecraft: net.minecraft.world.level.material.Fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.fluids.FluidType;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of fluid; its states carry the amount. */
public abstract class Fluid {
    public FluidState defaultFluidState() {
        return new FluidState(this, this == Fluids.EMPTY ? 0 : 8);
    }

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    public abstract FluidType getFluidType();

    /** Ticks between two flow steps. */
    public int getTickDelay(LevelReader level) {
        // This is fixed at 5 for every fluid here, whereas in Minecraft lava waits 30 ticks, or 10
        // in an ultrawarm dimension.
        return 5;
    }

    /** The block a fluid state stands for when placed. */
    protected BlockState createLegacyState(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.getResourceKey(this).flatMap(BuiltInRegistries.FLUID::getHolder)
                .orElseThrow(() -> new IllegalStateException("Unregistered fluid " + this));
    }
}
