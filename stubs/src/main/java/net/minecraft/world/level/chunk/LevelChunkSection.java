// Stand-in for Minecraft: net.minecraft.world.level.chunk.LevelChunkSection.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
