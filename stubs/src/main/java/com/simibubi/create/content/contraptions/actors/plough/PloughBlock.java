// Stand-in for Create: com.simibubi.create.content.contraptions.actors.plough.PloughBlock.
package com.simibubi.create.content.contraptions.actors.plough;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A plough facing the way it ploughs, away from the block it was placed against. */
public class PloughBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<PloughBlock> CODEC = simpleCodec(PloughBlock::new);

    public PloughBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }
}
