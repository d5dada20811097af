// Stand-in for NeoForge: net.neoforged.neoforge.registries.NeoForgeRegistries.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.fluids.FluidType;

/** The registries NeoForge adds; each joins the root registry when this class loads. */
public final class NeoForgeRegistries {
    /**
     * Only these two of NeoForge's registries exist here, and they join the root registry when the
     * class loads, not through NeoForge's new-registry event.
     */
    public static final Registry<FluidType> FLUID_TYPES = create(Keys.FLUID_TYPES);
    public static final Registry<MapCodec<? extends ICondition>> CONDITION_SERIALIZERS = create(Keys.CONDITION_CODECS);

    private NeoForgeRegistries() {
    }

    /** Loads this class, so its registries join the root registry. */
    private static void init() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        BuiltInRegistries.REGISTRY.add(key.location(), registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_type"));
        public static final ResourceKey<Registry<MapCodec<? extends ICondition>>> CONDITION_CODECS =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "condition_codecs"));

        static {
            init();
        }

        private Keys() {
        }
    }
}
