/*
 * Block for the turning plate, with FACING as its only property. That facing picks both its
 * outline and its collision shape from TurntableBearingShapes, which are kept as separate maps.
 * Its block entity type comes from the registry, and removal goes through IBE.onRemove, as for the
 * bearing.
 */
package com.rallarel.loconautics.content.turntablebearing;

import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.foundation.block.IBE;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The turning top of a turntable bearing, placed on the plate sub-level when the bearing
 * assembles. FACING is the bearing's facing; the block entity remembers the bearing.
 */
public class TurntablePlateBlock extends DirectionalBlock implements IBE<TurntablePlateBlockEntity> {

    public TurntablePlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // UP is only the fallback; a plate placed with another facing carries that facing instead.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        // The codec rebuilds the block through this same constructor from its properties.
        return simpleCodec(TurntablePlateBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // No super call; FACING is the only property, so there is exactly one state per facing.
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline shape, used for targeting and the selection box.
        return TurntableBearingShapes.PLATE.get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision uses its own map, so what players walk on may differ from what they can
        // target.
        return TurntableBearingShapes.PLATE_COLLISION.get(state.getValue(FACING));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<TurntablePlateBlockEntity> getBlockEntityClass() {
        return TurntablePlateBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TurntablePlateBlockEntity> getBlockEntityType() {
        return LoconauticsRegistries.TURNTABLE_PLATE_BE.get();
    }
}
