// Stand-in for Minecraft: net.minecraft.world.level.biome.FixedBiomeSource.
package net.minecraft.world.level.biome;

public class FixedBiomeSource {
}
