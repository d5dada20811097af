// Stand-in for Sable: dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState, how a block state counts for collision voxels.
package dev.ryanhcode.sable.physics.chunk;

import net.minecraft.world.level.block.state.BlockState;

public final class VoxelNeighborhoodState {
    private VoxelNeighborhoodState() {
    }

    public static boolean isLiquid(BlockState state) {
        return state.liquid();
    }
}
