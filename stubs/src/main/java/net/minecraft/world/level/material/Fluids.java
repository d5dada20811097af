// Stand-in for Minecraft: net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The vanilla fluids, registered in the fluid registry under the minecraft namespace. */
public class Fluids {
    private static final FluidType EMPTY_TYPE = registerType("empty", new FluidType(FluidType.Properties.create()));
    private static final FluidType WATER_TYPE = registerType("water", new FluidType(FluidType.Properties.create()
            .canSwim(true).canDrown(true).supportsBoating(true)));
    /**
     * NeoForge's lava type sets light level 15, temperature, density and viscosity and turns off
     * swimming, but here it takes the plain defaults.
     */
    private static final FluidType LAVA_TYPE = registerType("lava", new FluidType(FluidType.Properties.create()));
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
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Liquid("water", false, WATER_TYPE));
    public static final FlowingFluid WATER = register("water", new Liquid("water", true, WATER_TYPE));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Liquid("lava", false, LAVA_TYPE));
    public static final FlowingFluid LAVA = register("lava", new Liquid("lava", true, LAVA_TYPE));

    private static FluidType registerType(String id, FluidType type) {
        return Registry.register(NeoForgeRegistries.FLUID_TYPES, ResourceLocation.withDefaultNamespace(id), type);
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    /** A vanilla liquid: its source and flowing forms and its block go by its name. */
    private static final class Liquid extends FlowingFluid {
        private final String name;
        private final boolean source;
        private final FluidType type;

        Liquid(String name, boolean source, FluidType type) {
            this.name = name;
            this.source = source;
            this.type = type;
        }

        @Override
        public Fluid getFlowing() {
            return BuiltInRegistries.FLUID.get(ResourceLocation.withDefaultNamespace("flowing_" + name));
        }

        @Override
        public FluidType getFluidType() {
            return type;
        }

        @Override
        public Fluid getSource() {
            return BuiltInRegistries.FLUID.get(ResourceLocation.withDefaultNamespace(name));
        }

        @Override
        public boolean isSource(FluidState state) {
            return source;
        }

        @Override
        protected BlockState createLegacyState(FluidState state) {
            // Flowing amount 3 gives level 5, and amount 8 gives 1 here where Minecraft's gives 0;
            // falling fluid, to which Minecraft adds 8, is not told apart here.
            int level = state.isSource() ? 0 : Math.max(1, 8 - state.getAmount());
            return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(name)).defaultBlockState()
                    .setValue(LiquidBlock.LEVEL, level);
        }
    }
}
