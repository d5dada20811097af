// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerMovementBehaviour.
package com.simibubi.create.content.contraptions.actors.roller;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A roller clears the way and lays its filter's block under itself where the ground gives way. */
public class RollerMovementBehaviour extends BlockBreakingMovementBehaviour {
    @Override
    public void visitNewPosition(MovementContext context, BlockPos pos) {
        super.visitNewPosition(context, pos);
        BlockState paveWith = getStateToPaveWith(context);
        BlockPos below = pos.below();
        if (!context.world.isClientSide && !paveWith.isAir() && context.world.getBlockState(below).canBeReplaced())
            context.world.setBlockAndUpdate(below, paveWith);
    }

    @Override
    public boolean canBreak(Level world, BlockPos breakingPos, BlockState state) {
        return super.canBreak(world, breakingPos, state);
    }

    /** The block the roller's filter names, or air. */
    protected BlockState getStateToPaveWith(MovementContext context) {
        ItemStack filter = context.getFilterFromBE().item();
        return filter.isEmpty() ? Blocks.AIR.defaultBlockState() : Block.byItem(filter.getItem()).defaultBlockState();
    }
}
