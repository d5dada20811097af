// Stand-in for Minecraft: net.minecraft.world.level.biome.BiomeManager.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
