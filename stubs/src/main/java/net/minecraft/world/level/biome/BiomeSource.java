// Stand-in for Minecraft: net.minecraft.world.level.biome.BiomeSource.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Which biome lies at a position (in 4-block quarter coordinates). */
public abstract class BiomeSource {
}
