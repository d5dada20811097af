// Stand-in for Create: com.simibubi.create.foundation.block.IBE.
package com.simibubi.create.foundation.block;

import java.util.Optional;
import java.util.function.Consumer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block with one block entity type: creates it, finds it and ticks smart block entities. */
public interface IBE<T extends BlockEntity> extends EntityBlock {
    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    @Override
    default BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
        // A ticker is returned even for block entities that are not smart, which it then skips;
        // Create returns null for them.
        return (lvl, pos, st, be) -> {
            if (be instanceof SmartBlockEntity smart)
                smart.tick();
        };
    }

    @SuppressWarnings("unchecked")
    default T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return getBlockEntityClass().isInstance(be) ? (T) be : null;
    }

    default Optional<T> getBlockEntityOptional(BlockGetter level, BlockPos pos) {
        return Optional.ofNullable(getBlockEntity(level, pos));
    }

    default void withBlockEntityDo(BlockGetter level, BlockPos pos, Consumer<T> action) {
        getBlockEntityOptional(level, pos).ifPresent(action);
    }

    /** Removes the block entity when the block itself changed, destroying a smart one first. */
    static void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (!state.hasBlockEntity() || state.is(newState.getBlock()) && newState.hasBlockEntity())
            return;
        if (level.getBlockEntity(pos) instanceof SmartBlockEntity smart)
            smart.destroy();
        level.removeBlockEntity(pos);
    }
}
