// Stand-in for Minecraft: net.minecraft.world.level.biome.FixedBiomeSource.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The same biome everywhere. */
public class FixedBiomeSource extends BiomeSource {
    /**
     * No getNoiseBiome here, unlike Minecraft's.
     */
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }
}
