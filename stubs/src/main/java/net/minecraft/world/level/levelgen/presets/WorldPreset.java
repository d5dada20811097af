// Stand-in for Minecraft: net.minecraft.world.level.levelgen.presets.WorldPreset.
package net.minecraft.world.level.levelgen.presets;

/** A named world type offered when a world is created; known only by its key here. */
public class WorldPreset {
}
