/*
 * Replaces the outline shape of Create bogey blocks with one chosen from the ground-drop value of
 * the block entity at the same position.
 */
package com.rallarel.loconautics.mixin.create.bogey;

import com.rallarel.loconautics.common.BogeyGroundDrop;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The bogey's shape follows its ground drop: the full shape while dropped, the raised shape
 * otherwise.
 */
@Mixin(AbstractBogeyBlock.class)
public abstract class BogeyGroundShapeMixin {

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any value strictly above zero selects SHAPE. A value of exactly zero, or a negative
        // value, falls back to RAISED_SHAPE.
        return BogeyGroundDrop.of(level.getBlockEntity(pos)) > 0f ? BogeyGroundDrop.SHAPE : BogeyGroundDrop.RAISED_SHAPE;
    }
}
