// Stand-in for Create: com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** An actor that breaks the blocks it moves into (drills, saws). */
public class BlockBreakingMovementBehaviour implements MovementBehaviour {
    @Override
    public void visitNewPosition(MovementContext context, BlockPos pos) {
        Level world = context.world;
        if (world.isClientSide || !canBreak(world, pos, world.getBlockState(pos)))
            return;
        // Breaks the block at once here; Create wears it down over later ticks before breaking it.
        BlockHelper.destroyBlock(world, pos, 1f, stack -> dropItem(context, stack));
    }

    public boolean canBreak(Level world, BlockPos breakingPos, BlockState state) {
        return BlockBreakingKineticBlockEntity.isBreakable(state, state.getDestroySpeed(world, breakingPos));
    }
}
