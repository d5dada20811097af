/*
 * Finds the generated colour-variant data pack among the loaded server-data packs and reads its
 * boiler body tag file directly. That file must list every colour but red. The test then checks
 * each dyed body and firebox in BoilerBlocks against the game's tags, which merge the generated
 * entries with the mod's own red ones.
 */
package com.rallarel.loconautics.client.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.fml.startup.ModLoader;
import org.junit.jupiter.api.Test;

/** The dyed tags come from the generated colour-variant data pack, on top of the red entries the mod ships. */
class ColorVariantTagsTest {

    @Test
    void theGeneratedPackAddsEveryOtherColourToTheBoilerTags() throws IOException {
        // The server is started first, so ModLoader.get() has its packs loaded and the block tags
        // are bound.
        TestServer.get();
        PackResources generated = ModLoader.get().packs(PackType.SERVER_DATA).stream()
                .filter(pack -> pack.location().id().equals("loconautics_color_variants_data")).findFirst().orElseThrow();
        // getResource returns null when the pack lacks the file, which the next assertion checks.
        IoSupplier<java.io.InputStream> tag = generated.getResource(PackType.SERVER_DATA,
                ResourceLocation.parse("loconautics:tags/block/boiler_body.json"));
        assertNotNull(tag, "the generated pack holds the boiler body tag");
        try (Reader reader = new InputStreamReader(tag.get(), StandardCharsets.UTF_8)) {
            // The array is turned back into its JSON text so the id checks below can use contains.
            String values = JsonParser.parseReader(reader).getAsJsonObject().get("values").toString();
            // Fifteen colours of five kinds: red stays in the mod's own file.
            assertEquals(75, JsonParser.parseString(values).getAsJsonArray().size());
            assertTrue(values.contains("loconautics:light_blue_framed_boiler_body") && !values.contains("red_"), values);
        }

        // This checks the live tags rather than the file, so the red blocks from the mod's own
        // file are covered as well.
        BoilerBlocks.DYED_BODIES.forEach((kind, byColor) -> byColor.forEach((color, body) ->
                assertTrue(body.get().defaultBlockState().is(BoilerTags.BOILER_BODY), color + " " + kind)));
        BoilerBlocks.DYED_FIREBOXES.forEach((kind, byColor) -> byColor.forEach((color, firebox) ->
                assertTrue(firebox.get().defaultBlockState().is(BoilerTags.BOILER_FIREBOX), color + " " + kind)));
    }
}
