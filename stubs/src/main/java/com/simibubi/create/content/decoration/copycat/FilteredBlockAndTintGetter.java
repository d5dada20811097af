// Stand-in for Create: com.simibubi.create.content.decoration.copycat.FilteredBlockAndTintGetter.
package com.simibubi.create.content.decoration.copycat;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A view of a level in which positions failing the filter look empty. */
public class FilteredBlockAndTintGetter implements BlockAndTintGetter {
    private final BlockAndTintGetter wrapped;
    private final Predicate<BlockPos> filter;

    public FilteredBlockAndTintGetter(BlockAndTintGetter wrapped, Predicate<BlockPos> filter) {
        this.wrapped = wrapped;
        this.filter = filter;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return filter.test(pos) ? wrapped.getBlockEntity(pos) : null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return filter.test(pos) ? wrapped.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return filter.test(pos) ? wrapped.getFluidState(pos) : Blocks.AIR.defaultBlockState().getFluidState();
    }

    @Override
    public int getHeight() {
        return wrapped.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return wrapped.getMinBuildHeight();
    }
}
