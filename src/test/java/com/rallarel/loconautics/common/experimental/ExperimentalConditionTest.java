/*
 * Looks up the loconautics:experimental condition codec in the NeoForge registry and parses two
 * conditions from JSON. The condition naming screwLink must follow the experimental config, and a
 * key differing only in case must always fail. ExperimentalFeature.disabled is checked for a gated
 * item and an ungated one. The config value is flipped directly on the spec, and the cleanup sets
 * it back to false so later tests see the feature off.
 */
package com.rallarel.loconautics.common.experimental;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.config.ExperimentalConfig;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The loconautics:experimental data condition and the item gate follow the experimental config (a production start). */
class ExperimentalConditionTest {
    private static ModConfigSpec.BooleanValue screwLink() {
        // Fetches the entry by its dotted path in the spec. The cast expects the entry at that
        // path to be a boolean value.
        return (ModConfigSpec.BooleanValue) ExperimentalConfig.SPEC.getValues().get("experimental.screwLink");
    }

    @AfterEach
    void off() {
        screwLink().set(false);
    }

    @Test
    void registeredConditionPassesOnlyForAnEnabledKnownFeature() {
        // Called before the registry lookup so the shared test server is running when the registry
        // is read.
        TestServer.get();
        MapCodec<? extends ICondition> codec = NeoForgeRegistries.CONDITION_SERIALIZERS.get(
                ResourceLocation.fromNamespaceAndPath("loconautics", "experimental"));
        ICondition condition = parse(codec, "{\"feature\":\"screwLink\"}");
        // The key differs from screwLink only in case, so a pass here would mean keys match
        // without regard to case.
        ICondition misspelt = parse(codec, "{\"feature\":\"screwlink\"}");
        // Every method of this context is left as the interface's default.
        ICondition.IContext context = new ICondition.IContext() { };

        assertFalse(condition.test(context), "features are off by default");
        assertTrue(ExperimentalFeature.disabled(LoconauticsRegistries.SCREW_LINK_ITEM.get()));
        screwLink().set(true);
        assertTrue(condition.test(context));
        assertFalse(ExperimentalFeature.disabled(LoconauticsRegistries.SCREW_LINK_ITEM.get()));
        assertFalse(misspelt.test(context), "an unknown feature key never passes");
        assertFalse(ExperimentalFeature.disabled(LoconauticsRegistries.KNUCKLE_ITEM.get()), "ungated items are never disabled");
    }

    private static ICondition parse(MapCodec<? extends ICondition> codec, String json) {
        // getOrThrow turns a parse error into an exception, so a bad codec or bad JSON fails the
        // test at once.
        return codec.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }
}
