/*
 * Checks that the combustion fuel loader, given a map of parsed JSON files, keeps only the entries
 * that are complete and name a known fluid. It also checks that each load replaces the whole table
 * that CombustionFuel.of reads. The test loads a mix of bad files and one good file, then checks
 * lookups. A finally block then reloads the single cerisene entry, so later tests see the usual
 * table even if an assertion fails.
 */
package com.rallarel.loconautics.content.combustion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;

class CombustionFuelLoaderTest {

    private static void load(Map<ResourceLocation, JsonElement> files) {
        // The two remaining arguments are passed as null, so the table is built from the given map
        // alone.
        new CombustionFuelLoader().apply(files, null, null);
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    void aBadFileIsDroppedWhileTheOthersLoadAndAReloadReplacesTheWholeTable() {
        // Makes sure the test server is up before the loader resolves fluid names.
        TestServer.get();
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        // In order, these entries have rpm 0, have no rpm or ticks_per_mb, use an unknown
        // namespace, or use capitals in the id. Each is expected to be dropped, and only the last,
        // plain "water" entry should load.
        files.put(ResourceLocation.parse("t:zero"), json("{\"fluid\": \"loconautics:cerisene\", \"rpm\": 0, \"ticks_per_mb\": 2}"));
        files.put(ResourceLocation.parse("t:missing"), json("{\"fluid\": \"minecraft:water\"}"));
        files.put(ResourceLocation.parse("t:absent"), json("{\"fluid\": \"nowhere:oil\", \"rpm\": 10, \"ticks_per_mb\": 2}"));
        files.put(ResourceLocation.parse("t:capitals"), json("{\"fluid\": \"Minecraft:Lava\", \"rpm\": 10, \"ticks_per_mb\": 2}"));
        files.put(ResourceLocation.parse("t:water"), json("{\"fluid\": \"water\", \"rpm\": 64, \"ticks_per_mb\": 4}"));
        try {
            load(files);
            assertNull(CombustionFuel.of(CeriseneBlocks.CERISENE.get()));
            assertNull(CombustionFuel.of(Fluids.LAVA));
            CombustionFuel water = CombustionFuel.of(Fluids.WATER);
            // The bare name "water" is stored under the minecraft namespace.
            assertEquals("minecraft:water", water.key());
            assertEquals(64f, water.topRpm());
            // A ticks_per_mb of 4 gives 1 / 4 = 0.25 mB burned per tick.
            assertEquals(0.25f, water.burnPerTick());
            // The flowing form resolves to the same entry as the source fluid.
            assertEquals(water, CombustionFuel.of(Fluids.FLOWING_WATER));
        } finally {
            // Back to the mod's own table.
            load(Map.of(ResourceLocation.parse("loconautics:cerisene"),
                    json("{\"fluid\": \"loconautics:cerisene\", \"rpm\": 256.0, \"ticks_per_mb\": 2}")));
        }
        // After the reload the water entry is gone, which shows that a load does not merge with
        // the previous table.
        assertNull(CombustionFuel.of(Fluids.WATER));
    }
}
