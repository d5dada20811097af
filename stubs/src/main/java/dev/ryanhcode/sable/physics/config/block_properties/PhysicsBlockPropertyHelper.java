// Stand-in for Sable: dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper, the physical size and mass of blocks.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class PhysicsBlockPropertyHelper {
    /** Mass of one full block, in kilograms. */
    private static final double DENSITY = 1000.0;

    private PhysicsBlockPropertyHelper() {
    }

    /** The filled part of the block: 1 for any solid block, 0 for air. */
    public static double getVolume(BlockState state) {
        return state.isAir() ? 0.0 : 1.0;
    }

    public static double getMass(BlockGetter level, BlockPos pos, BlockState state) {
        return getVolume(state) * DENSITY;
    }
}
