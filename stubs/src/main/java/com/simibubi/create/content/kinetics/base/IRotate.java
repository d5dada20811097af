// Stand-in for Create: com.simibubi.create.content.kinetics.base.IRotate.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A block that takes part in rotation: which faces carry a shaft and around which axis it turns. */
public interface IRotate {
    /**
     * Create's IRotate also has speed and stress helpers.
     */
    boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face);

    Direction.Axis getRotationAxis(BlockState state);

}
