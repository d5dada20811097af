// Stand-in for Minecraft: net.minecraft.world.level.levelgen.presets.WorldPreset.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
