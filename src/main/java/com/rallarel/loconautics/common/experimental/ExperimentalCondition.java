package com.rallarel.loconautics.common.experimental;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Data-loading condition that passes only when the named experimental feature exists and is
 * enabled in config. An unknown feature key fails the condition instead of raising an error. Its
 * codec reads a single "feature" string and is registered as condition type "experimental" under
 * the loconautics namespace. register must be called with the mod event bus for that type to
 * resolve.
 */
public record ExperimentalCondition(String feature) implements ICondition {
    public static final MapCodec<ExperimentalCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.STRING.fieldOf("feature").forGetter(ExperimentalCondition::feature)
    ).apply(instance, ExperimentalCondition::new));

    private static final DeferredRegister<MapCodec<? extends ICondition>> CONDITIONS =
        DeferredRegister.create(NeoForgeRegistries.Keys.CONDITION_CODECS, "loconautics");

    static {
        CONDITIONS.register("experimental", () -> CODEC);
    }

    public static void register(IEventBus modEventBus) {
        CONDITIONS.register(modEventBus);
    }

    @Override
    public boolean test(IContext context) {
        ExperimentalFeature found = ExperimentalFeature.byKey(feature);
        return found != null && found.enabled();
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
