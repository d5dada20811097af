// Stand-in for Create: com.simibubi.create.foundation.block.ProperWaterloggedBlock.
package com.simibubi.create.foundation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;

/** A waterloggable block that takes its water from where it is placed. */
public interface ProperWaterloggedBlock extends SimpleWaterloggedBlock {
    BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    default BlockState withWater(BlockState placementState, BlockPlaceContext ctx) {
        return withWater(ctx.getLevel(), placementState, ctx.getClickedPos());
    }

    static BlockState withWater(LevelAccessor level, BlockState placementState, BlockPos pos) {
        // An air state is returned unchanged here; Create's version turns air placed in water into
        // the water's block.
        if (placementState == null || !placementState.hasProperty(WATERLOGGED))
            return placementState;
        return placementState.setValue(WATERLOGGED, level.getFluidState(pos).getType() == Fluids.WATER);
    }
}
