/*
 * Swaps a straight industrial pipe for the industrial glass pipe when wrenched, leaving every
 * other pipe shape to Create's wrench handling.
 */
package com.rallarel.loconautics.content.industrial;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pipes.GlassFluidPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Create's fluid pipe in industrial iron. It joins Create's pipe block entity type, so it carries
 * fluid like any pipe; a straight run turns into the industrial glass pipe when wrenched, not into
 * Create's.
 */
public class IndustrialPipeBlock extends FluidPipeBlock {

    public IndustrialPipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // FluidPipeBlock.getAxis yields an axis for a straight run and null for any other shape.
        Direction.Axis axis = getAxis(level, pos, state);
        // Bends, junctions and ends keep Create's handling.
        if (axis == null)
            return super.onWrenched(state, context);
        // The swap runs on the server only. The glass pipe's AXIS comes from the run and
        // WATERLOGGED is copied, so water is kept. Both sides return SUCCESS, so they agree that
        // the click was used.
        if (!level.isClientSide)
            level.setBlockAndUpdate(pos, IndustrialBlocks.GLASS_PIPE.get().defaultBlockState()
                    .setValue(GlassFluidPipeBlock.AXIS, axis)
                    .setValue(BlockStateProperties.WATERLOGGED, state.getValue(BlockStateProperties.WATERLOGGED)));
        return InteractionResult.SUCCESS;
    }
}
