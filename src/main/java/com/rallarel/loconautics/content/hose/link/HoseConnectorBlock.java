/*
 * A directional terminal block that sits against the face of the block it was placed on, with
 * FACING pointing into that block; rotation and mirroring turn FACING along with the block.
 * Outline and collision use a four-part body, while sub-level physics sees only a thin slab of the
 * back plate; both shapes are looked up through shapeSide. On the server, wrenching asks HoseLinks
 * to detach the newest hose and breaks the block only when nothing was detached. Moves between
 * levels are forwarded to StrandRemap, and the block entity type comes from the mod registry.
 */
package com.rallarel.loconautics.content.hose.link;

import com.rallarel.loconautics.common.strand.StrandRemap;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * The terminal a hose gets clipped into, set against a block face. Wrenching it detaches the newest
 * hose first and breaks the block once none is left.
 */
public class HoseConnectorBlock extends Block implements IBE<HoseConnectorBlockEntity>, IWrenchable,
        BlockSubLevelAssemblyListener, BlockSubLevelCollisionShape {

    /**
     * Points from the connector into the block behind its plate, which is the side the block
     * entity reads pressure and handlers from.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    // Modelled cube-by-cube in block space, facing NORTH, so the back plane lines up with a block
    // face and the body stands out of it.
    private static final VoxelShaper SHAPES = VoxelShaper.forDirectional(
            Shapes.or(
                    box(3, 3, 0, 13, 13, 2),        // back plate
                    box(4, 4, 1, 12, 12, 5),        // neck
                    box(2.95,2.95,5,13.05,13.05,8.1),  // cap band
                    box(4.95, 4.95, 7.95, 11.05, 11.05, 10.95)    // stem
            ), Direction.NORTH);

    /**
     * Only a quarter-pixel slice of the back plate, flush with the block face, so the neck and cap
     * take no part in sub-level collision.
     */
    private static final VoxelShaper PHYSICS_SHAPES = VoxelShaper.forDirectional(
            box(3, 3, 0, 13, 13, 0.25),
            Direction.NORTH);

    public HoseConnectorBlock(Properties properties) {
        super(properties);
        // Default NORTH matches the orientation both shapers are modelled in.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face points out of the clicked block toward the new connector, so its
        // opposite points back into that block; clicking the top of a block gives FACING DOWN.
        return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    public @NotNull VoxelShape getShape(@NotNull BlockState state, @NotNull BlockGetter level,
                                        @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPES.get(shapeSide(state.getValue(FACING)));
    }

    // Vertical facings look up the shape of the opposite direction
    private static Direction shapeSide(Direction facing) {
        return facing.getAxis() == Direction.Axis.Y ? facing.getOpposite() : facing;
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        // Uses the same facing lookup as the outline shape, so the physics slab and the visible
        // back plate stay on the same side.
        return PHYSICS_SHAPES.get(shapeSide(state.getValue(FACING)));
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        if (context.getLevel() instanceof ServerLevel level) {
            BlockPos pos = context.getClickedPos();
            // Any other kind of player is treated as null, which later makes the break drop items.
            ServerPlayer player = context.getPlayer() instanceof ServerPlayer sp ? sp : null;
            // Peel off the most recent hose first and only fall back to breaking the terminal once
            // nothing is attached
            if (level.getBlockEntity(pos) == null || !HoseLinks.detachNewest(level, level.getBlockEntity(pos), player)) {
                // Items drop unless a creative player did the wrenching, and they also drop when
                // there is no server player.
                level.destroyBlock(pos, player == null || !player.isCreative());
            }
        }
        // Returned on both sides, including the client, where nothing else happens.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState,
                          BlockPos oldPos, BlockPos newPos) {
        // Hands both levels and both positions to StrandRemap; the new state is not used.
        StrandRemap.afterMove(originLevel, resultingLevel, oldPos, newPos);
    }

    @Override
    public Class<HoseConnectorBlockEntity> getBlockEntityClass() {
        return HoseConnectorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HoseConnectorBlockEntity> getBlockEntityType() {
        // Must produce an instance of the class given by getBlockEntityClass, since IBE relies on
        // the two agreeing.
        return LoconauticsRegistries.HOSE_CONNECTOR_BE.get();
    }
}
