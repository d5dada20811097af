// Stand-in for Create: com.simibubi.create.AllFluids.
package com.simibubi.create;

import java.util.function.Function;
import java.util.function.Supplier;

import com.simibubi.create.content.fluids.potion.PotionFluid;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The Create fluids the mod matches, each made and registered with its fluid type on first use. */
public class AllFluids {
    /**
     * Honey is one fluid here that is always a full source of amount 8; in Create it has separate
     * still and flowing forms.
     */
    public static final Entry<Fluid> HONEY = new Entry<>("honey", SourceFluid::new);
    public static final Entry<PotionFluid> POTION = new Entry<>("potion", PotionFluid::new);

    /** A fluid and its fluid type, both registered under the same id on first use. */
    public static class Entry<T extends Fluid> implements Supplier<T> {
        private final ResourceLocation id;
        private final Function<FluidType, T> factory;
        private T fluid;

        public Entry(String path, Function<FluidType, T> factory) {
            this.id = Create.asResource(path);
            this.factory = factory;
        }

        @Override
        public T get() {
            if (fluid == null) {
                FluidType type = Registry.register(NeoForgeRegistries.FLUID_TYPES, id, new FluidType(FluidType.Properties.create()));
                fluid = Registry.register(BuiltInRegistries.FLUID, id, factory.apply(type));
            }
            return fluid;
        }
    }

    /** A fluid that is always a full source. */
    private static class SourceFluid extends Fluid {
        private final FluidType type;

        SourceFluid(FluidType type) {
            this.type = type;
        }

        @Override
        public boolean isSource(FluidState state) {
            return true;
        }

        @Override
        public int getAmount(FluidState state) {
            return 8;
        }

        @Override
        public FluidType getFluidType() {
            return type;
        }
    }
}
