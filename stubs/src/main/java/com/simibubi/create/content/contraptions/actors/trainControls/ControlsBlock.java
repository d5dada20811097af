// Stand-in for Create: com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock.
package com.simibubi.create.content.contraptions.actors.trainControls;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Train controls: placed facing the player who places them, so the driver stands on their facing
 * side and drives toward the opposite way.
 */
public class ControlsBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<ControlsBlock> CODEC = simpleCodec(ControlsBlock::new);

    public ControlsBlock(Properties properties) {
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
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
