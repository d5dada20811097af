/*
 * Defines a wrenchable, horizontally facing block backed by a FireboxStockerBlockEntity through
 * Create's IBE. Its facing at placement comes from ShiftPlacement, and its removal hook empties
 * the block entity into the world before the usual removal runs.
 */
package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A horizontally facing block whose {@link FireboxStockerBlockEntity} holds contents that are
 * dropped when the block is removed.
 */
public class FireboxStockerBlock extends HorizontalDirectionalBlock implements IWrenchable, IBE<FireboxStockerBlockEntity> {

    public static final MapCodec<FireboxStockerBlock> CODEC = simpleCodec(FireboxStockerBlock::new);

    public FireboxStockerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING was added in createBlockStateDefinition, which the superclass constructor runs
        // first, so it can be set here; north holds only until placement picks a facing.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, ShiftPlacement.facing(context));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Drops only when the block is replaced by a different block and is not being moved, so a
        // facing change or a move keeps the contents in place. This runs before super.onRemove,
        // which removes the block entity.
        if (!state.is(newState.getBlock()) && !isMoving && level.getBlockEntity(pos) instanceof FireboxStockerBlockEntity be) {
            Containers.dropContents(level, pos, be.dropContents());
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public Class<FireboxStockerBlockEntity> getBlockEntityClass() {
        return FireboxStockerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FireboxStockerBlockEntity> getBlockEntityType() {
        // The type is read from BoilerBlocks' registered holder at call time.
        return BoilerBlocks.FIREBOX_STOCKER_BE.get();
    }
}
