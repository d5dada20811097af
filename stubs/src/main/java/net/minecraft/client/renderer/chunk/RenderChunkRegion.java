// Stand-in for Minecraft client: net.minecraft.client.renderer.chunk.RenderChunkRegion.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The copy of a level's blocks a chunk section is meshed from; here it reads the level directly. */
public class RenderChunkRegion {
    private final Level level;

    public RenderChunkRegion(Level level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
