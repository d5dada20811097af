/*
 * Checks that the "checker_flat" chunk generator is registered under the mod's namespace, and that
 * its columns lay bedrock at y 0 under a surface at y 63. The surface blocks alternate between
 * neighbouring tiles, also across x 0, and between neighbouring rings inside a tile. The generator
 * is built directly and queried through getBaseColumn, with null for every argument the shown
 * calls do not need.
 */
package com.rallarel.loconautics.content.locomotiveready;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rallarel.loconautics.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class CheckerFlatGeneratorTest {

    @Test
    void registeredGeneratorLaysAlternatingTilesWithAlternatingRingsOverBedrock() {
        // Starting the server fills the built-in registries before the lookup below.
        TestServer.get();
        // The chunk generator registry holds codecs, so the registered id must map to this class's
        // CODEC instance.
        assertSame(CheckerFlatGenerator.CODEC,
                BuiltInRegistries.CHUNK_GENERATOR.get(ResourceLocation.fromNamespaceAndPath("loconautics", "checker_flat")));
        CheckerFlatGenerator generator = new CheckerFlatGenerator(null, 8);
        // The base height is 64 at any column, so y 63 is the top surface layer that the
        // comparisons read.
        assertEquals(64, generator.getBaseHeight(3, 3, null, null, null));
        assertSame(Blocks.BEDROCK.defaultBlockState(), surface(generator, 0, 0, 0));

        // Neighbouring tiles differ, also across the zero line; so do neighbouring rings in a tile.
        assertNotEquals(surface(generator, -1, 0, 63), surface(generator, 0, 0, 63));
        // Column (1,1) sits in the next ring of tile 0 and differs from (0,0); (2,2), two rings
        // in, matches it again.
        assertNotEquals(surface(generator, 0, 0, 63), surface(generator, 1, 1, 63));
        assertEquals(surface(generator, 0, 0, 63), surface(generator, 2, 2, 63));
        // Tiles two apart match, and so do the two tiles either side of one.
        assertEquals(surface(generator, 0, 0, 63), surface(generator, 16, 0, 63));
        assertEquals(surface(generator, -1, 0, 63), surface(generator, 8, 0, 63));
    }

    /**
     * Reads the block at height y from the generator's base column at (x, z); the height accessor
     * and random state are passed as null.
     */
    private static BlockState surface(CheckerFlatGenerator generator, int x, int z, int y) {
        return generator.getBaseColumn(x, z, null, null).getBlock(y);
    }
}
