// Stand-in for Minecraft: net.minecraft.world.level.chunk.LevelChunkSection.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of block states. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAirCount;

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = getBlockState(x, y, z);
        states[i] = state;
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
