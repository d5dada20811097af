// Stand-in for Minecraft: net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The vanilla fluids, registered in the fluid registry under the minecraft namespace. */
public class Fluids {
    private static final FluidType EMPTY_TYPE = registerType("empty", new FluidType(FluidType.Properties.create()));
    private static final FluidType WATER_TYPE = registerType("water", new FluidType(FluidType.Properties.create()
            .canSwim(true).canDrown(true).supportsBoating(true)));
    public static final Fluid EMPTY = register("empty", new Fluid() {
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
            return EMPTY_TYPE;
        }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Water(false));
    public static final FlowingFluid WATER = register("water", new Water(true));

    private static FluidType registerType(String id, FluidType type) {
        return Registry.register(NeoForgeRegistries.FLUID_TYPES, ResourceLocation.withDefaultNamespace(id), type);
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    private static final class Water extends FlowingFluid {
        private final boolean source;

        Water(boolean source) {
            this.source = source;
        }

        @Override
        public Fluid getFlowing() {
            return FLOWING_WATER;
        }

        @Override
        public FluidType getFluidType() {
            return WATER_TYPE;
        }

        @Override
        public Fluid getSource() {
            return WATER;
        }

        @Override
        public boolean isSource(FluidState state) {
            return source;
        }

        @Override
        protected BlockState createLegacyState(FluidState state) {
            int level = state.isSource() ? 0 : Math.max(1, 8 - state.getAmount());
            return Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, level);
        }
    }
}
