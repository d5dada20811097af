// Stand-in for Minecraft: net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

public class Biome {
}
