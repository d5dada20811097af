/*
 * A horizontally facing block that carries a ScrewLinkBlockEntity. Placement takes its facing from
 * ShiftPlacement. It has two shapes per facing: the normal shape covers the backing plate and the
 * drum, while collision inside a sub-level uses only the plate. On the server, a right-click asks
 * the block entity to decouple its strand. When sub-level assembly moves the block, both levels
 * and both positions are passed to StrandRemap.
 */
package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.common.strand.StrandRemap;
import com.rallarel.loconautics.foundation.math.VoxelShapes;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ScrewLinkBlock extends HorizontalDirectionalBlock
        implements IBE<ScrewLinkBlockEntity>, IWrenchable, BlockSubLevelCollisionShape, BlockSubLevelAssemblyListener {

    /**
     * Codec built from the properties constructor; codec() returns it.
     */
    public static final MapCodec<ScrewLinkBlock> CODEC = simpleCodec(ScrewLinkBlock::new);

    /**
     * Built once and looked up by FACING. Block.box works in sixteenths of a block: the first box
     * is a full-width plate from 13 to 16 on z, and the second is a smaller drum in front of it.
     */
    private static final Map<Direction, VoxelShape> SHAPES = VoxelShapes.byHorizontalFacing(
            Shapes.or(Block.box(0, 4, 13, 16, 16, 16), Block.box(3, 7, 6, 13, 13, 13)));

    // Sub-level collision volume: the backing plate only. SHAPES additionally
    // covers the drum for the regular block shape.
    private static final Map<Direction, VoxelShape> PHYSICS_SHAPES = VoxelShapes.byHorizontalFacing(
            Block.box(0, 4, 13, 16, 16, 16));

    public ScrewLinkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the default facing until placement sets one.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here, or the setValue calls on it would fail.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, ShiftPlacement.facing(context));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same plate-plus-drum shape serves every CollisionContext.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        // Physics inside a sub-level sees only the plate, so the drum is left out of that
        // collision.
        return PHYSICS_SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Right-click decouples the strand on the server; passes if nothing was coupled.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ScrewLinkBlockEntity be)
            return be.decouple() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        // Reached on the client, or when the block entity at pos is missing or of another type.
        return InteractionResult.PASS;
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos,
                          BlockPos newPos) {
        // Called after the block is assembled into, or moved out of, a sub-level.
        StrandRemap.afterMove(originLevel, resultingLevel, oldPos, newPos);
    }

    @Override
    public Class<ScrewLinkBlockEntity> getBlockEntityClass() {
        return ScrewLinkBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ScrewLinkBlockEntity> getBlockEntityType() {
        // The type is fetched from the registry on each call instead of being stored in a field.
        return LoconauticsRegistries.SCREW_LINK_BE.get();
    }
}
