// Stand-in for Minecraft: net.minecraft.world.level.levelgen.Heightmap.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** For each column of a chunk, the lowest y above every block that counts for this kind. */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(heights, chunk.getMinBuildHeight());
    }

    /** Reads every column of the chunk from the top down. */
    public void prime() {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                heights[x + z * 16] = chunk.getMinBuildHeight();
                for (int y = chunk.getMaxBuildHeight() - 1; y >= chunk.getMinBuildHeight(); y--) {
                    if (type.isOpaque().test(chunk.getBlockState(new BlockPos(x, y, z)))) {
                        heights[x + z * 16] = y + 1;
                        break;
                    }
                }
            }
        }
    }

    /** Takes a changed block into account; true when the column's height moved. */
    public boolean update(int x, int y, int z, BlockState state) {
        int i = (x & 15) + (z & 15) * 16;
        int top = heights[i];
        if (y + 1 < top) {
            return false;
        }
        if (type.isOpaque().test(state)) {
            if (y + 1 > top) {
                heights[i] = y + 1;
                return true;
            }
            return false;
        }
        if (top - 1 == y) {
            for (int below = y - 1; below >= chunk.getMinBuildHeight(); below--) {
                BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + (x & 15), below, chunk.getPos().getMinBlockZ() + (z & 15));
                if (type.isOpaque().test(chunk.getBlockState(pos))) {
                    heights[i] = below + 1;
                    return true;
                }
            }
            heights[i] = chunk.getMinBuildHeight();
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return heights[(x & 15) + (z & 15) * 16];
    }

    /**
     * MOTION_BLOCKING_NO_LEAVES is absent here, unlike Minecraft's Heightmap.Types.
     */
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
