// Stand-in for Minecraft: net.minecraft.world.level.biome.BiomeManager.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Looks up the biome at a block position from a biome source. */
public class BiomeManager {
    private final BiomeSource source;

    /**
     * Takes a whole BiomeSource and offers no getBiome, unlike Minecraft's.
     */
    public BiomeManager(BiomeSource source) {
        this.source = source;
    }
}
