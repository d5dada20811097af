// Stand-in for Minecraft: net.minecraft.world.level.chunk.ChunkSource.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jetbrains.annotations.Nullable;

/** Hands out a level's chunks and its light engine. */
public abstract class ChunkSource {
    /** The chunk when it is already there, else null. */
    public abstract @Nullable LevelChunk getChunkNow(int x, int z);

    public abstract LevelLightEngine getLightEngine();
}
