// Stand-in for Minecraft: net.minecraft.world.level.chunk.LevelChunkSection.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of block states; an all-air section keeps no array. */
public class LevelChunkSection {
    private BlockState[] states;
    /**
     * No ticking-block or fluid counts are kept, unlike Minecraft's section.
     */
    private int nonAirCount;

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) {
                return old;
            }
            states = new BlockState[4096];
        }
        states[index(x, y, z)] = state;
        if (!old.isAir()) {
            nonAirCount--;
        }
        if (!state.isAir()) {
            nonAirCount++;
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAirCount == 0;
    }
}
