// Stand-in for Minecraft: net.minecraft.world.level.biome.BiomeGenerationSettings.
package net.minecraft.world.level.biome;

/** What a biome adds to generation (carvers, features); the empty settings add nothing. */
public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings();
}
