// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerMovementBehaviour.
package com.simibubi.create.content.contraptions.actors.roller;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;
import com.simibubi.create.foundation.item.ItemHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A roller works the roadbed its drum runs on, two blocks under the roller: it breaks what stands in
 * the way and lays its filter's block where the roadbed gives way.
 */
public class RollerMovementBehaviour extends BlockBreakingMovementBehaviour {
    @Override
    public Vec3 getActiveAreaOffset(MovementContext context) {
        return new Vec3(0, -2, 0);
    }

    @Override
    public void visitNewPosition(MovementContext context, BlockPos pos) {
        super.visitNewPosition(context, pos);
        BlockState paveWith = getStateToPaveWith(context);
        if (!context.world.isClientSide && !paveWith.isAir() && context.world.getBlockState(pos).canBeReplaced()
            && takePavingItem(context))
            context.world.setBlockAndUpdate(pos, paveWith);
    }

    /** On a contraption, each paved block takes one item its filter matches from the contraption's storage. */
    private static boolean takePavingItem(MovementContext context) {
        return context.contraption == null || !ItemHelper.extract(context.contraption.getStorage().getAllItems(),
            stack -> context.getFilterFromBE().test(context.world, stack), 1, false).isEmpty();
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
