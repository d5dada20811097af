/*
 * Calls HoseSprayLoader directly with JSON held in memory, then checks the interactions it
 * registers in HoseSprayInteractions and its colour table. Each call to load replaces the earlier
 * bindings: the water binding is gone after the tagged file loads. For that reason
 * restoreShippedData reloads the bundled water.json after every test, and the first test relies on
 * that default being present. start boots the shared test server once, before any test reads a
 * registry.
 */
package com.rallarel.loconautics.content.hose.spray;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.hose.spray.interaction.CompositeSprayInteraction;
import com.rallarel.loconautics.content.hose.spray.interaction.HoseSprayInteractions;
import com.rallarel.loconautics.content.hose.spray.interaction.VanillaHoseSprayInteractions;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HoseSprayLoaderTest {
    private static final ResourceLocation WATER = ResourceLocation.parse("minecraft:water");

    private static void load(Map<ResourceLocation, JsonElement> files) {
        // The two trailing arguments are null, so these tests depend on apply reading only the
        // file map.
        new HoseSprayLoader().apply(files, null, null);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.parse("test:" + path);
    }

    @BeforeAll
    static void start() {
        TestServer.get();
    }

    @AfterEach
    void restoreShippedData() throws Exception {
        // Reads the bundled water.json from the classpath under the id loconautics:water, so the
        // next test starts from the default water binding.
        try (var in = HoseSprayLoader.class.getClassLoader().getResourceAsStream("data/loconautics/hose_spray/water.json")) {
            load(Map.of(ResourceLocation.parse("loconautics:water"),
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))));
        }
    }

    @Test
    void shippedWaterBindingIsLoadedAtStartForStillAndFlowingWater() {
        // A stack of 100 is enough for the lookup to find the water binding.
        var still = HoseSprayInteractions.get(new FluidStack(Fluids.WATER, 100));
        CompositeSprayInteraction binding = assertInstanceOf(CompositeSprayInteraction.class, still);
        // The shipped binding is a composite whose base is exactly the DOUSE instance.
        assertSame(VanillaHoseSprayInteractions.DOUSE, binding.base());
        // Flowing water resolves to the same object as still water, not to an equal copy.
        assertSame(still, HoseSprayInteractions.get(new FluidStack(Fluids.FLOWING_WATER, 100)));
    }

    @Test
    void tagBindingsWinOverFluidIdsAndColoursGoByPlainFluidIdsOnly() {
        // fluidTag wins over fluid, so water gets no binding of its own; a file without a fluid
        // is skipped
        load(Map.of(
                id("tagged"), JsonParser.parseString("{\"bindings\": [{\"fluid\": \"minecraft:water\","
                        + " \"fluidTag\": \"minecraft:water\", \"effect\": \"ignite\", \"colors\": [\"#102030\"]}]}"),
                id("bad"), JsonParser.parseString("{\"effect\": \"douse\"}")));
        assertFalse(HoseSprayInteractions.get(new FluidStack(Fluids.WATER, 1)) instanceof CompositeSprayInteraction);
        // Colours are stored only under a plain fluid id, so the tagged binding stores none even
        // though it lists #102030.
        assertTrue(HoseSprayLoader.loadedColors().isEmpty());

        // colours alone bind no interaction; fewer than four repeat, alpha is forced opaque
        load(Map.of(id("colours"), JsonParser.parseString(
                "{\"fluid\": \"minecraft:water\", \"colors\": [\"#3F76E4\", \"#80000001\"]}")));
        assertFalse(HoseSprayInteractions.get(new FluidStack(Fluids.WATER, 1)) instanceof CompositeSprayInteraction);
        // Worked case: the two colours fill four slots as A, B, A, B. The 0x80 alpha of #80000001
        // becomes 0xFF, giving 0xFF000001, and #3F76E4 becomes 0xFF3F76E4.
        assertArrayEquals(new int[] {0xFF3F76E4, 0xFF000001, 0xFF3F76E4, 0xFF000001},
                HoseSprayLoader.loadedColors().get(WATER));
    }
}
