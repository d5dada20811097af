/*
 * Mirrors a redstone signal into the POWERED state. The state is set from the neighbour signal
 * when the block is placed and updated on the server whenever a neighbour changes, so the stored
 * value always tracks the current signal.
 */
package com.rallarel.loconautics.content.brakes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A brake on a train car, applied while it gets a redstone signal. {@code TrainBrakes} finds it on
 * the car by its block class and reads POWERED.
 */
public class HandbrakeBlock extends Block {

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public HandbrakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Unpowered by default; getStateForPlacement overrides this from the actual signal.
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A brake placed beside an already powered source starts applied instead of waiting for
        // the next neighbour change.
        return defaultBlockState().setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean isMoving) {
        // Only the server decides the state; clients receive it through the block update below.
        if (level.isClientSide)
            return;
        boolean powered = level.hasNeighborSignal(pos);
        // Writes only on a real change, so repeated neighbour updates under a steady signal cost
        // nothing. UPDATE_CLIENTS sends the new state to clients without notifying the neighbours
        // again.
        if (powered != state.getValue(POWERED))
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
    }
}
