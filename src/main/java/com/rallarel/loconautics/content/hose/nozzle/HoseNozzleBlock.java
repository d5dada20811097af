/*
 * Defines the nozzle's block state, shape and hooks: a single POWERED flag that starts false, one
 * fixed box used for both outline and collision, the link to its block entity type, and a shared
 * contact filter handed to the physics collision callback.
 */
package com.rallarel.loconautics.content.hose.nozzle;

import com.rallarel.loconautics.common.strand.RopeContactFilter;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockWithSubLevelCollisionCallback;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The hose's free end. It lives on its own sub-level so players can grab and drag it. POWERED means
 * docked: the block entity sets it each physics tick, and while it is on the handlebars fold, the
 * spray stops and a grab undocks. Contacts between the nozzle and the end of its own hose are
 * dropped ({@link RopeContactFilter}).
 */
public class HoseNozzleBlock extends Block implements IBE<HoseNozzleBlockEntity>, BlockWithSubLevelCollisionCallback {

    /**
     * This is the vanilla shared property, so any code that checks BlockStateProperties.POWERED on
     * this block sees the docked flag.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * Measured in sixteenths of a block: 8 wide on X and Z (4 to 12, centred) and 14 tall from the
     * floor, so the top 2 pixels of the cell are open.
     */
    private static final VoxelShape SHAPE = box(4, 0, 4, 12, 14, 12);

    public HoseNozzleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh nozzle starts with POWERED false and stays so until its block entity sets it.
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // POWERED must be registered here before the constructor runs setValue on it; a state
        // without the property would throw.
        builder.add(POWERED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same box is returned for every state and context; vanilla's collision shape falls
        // back to getShape unless overridden.
        return SHAPE;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Create's IBE helper handles the block entity when the block is replaced; the piston flag
        // is not passed on.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public BlockSubLevelCollisionCallback sable$getCallback() {
        // The same singleton is returned for every nozzle block.
        return RopeContactFilter.INSTANCE;
    }

    @Override
    public Class<HoseNozzleBlockEntity> getBlockEntityClass() {
        return HoseNozzleBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HoseNozzleBlockEntity> getBlockEntityType() {
        // The registry holder is read on each call rather than cached in a field.
        return LoconauticsRegistries.HOSE_NOZZLE_BE.get();
    }
}
