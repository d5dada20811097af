package com.rallarel.loconautics.content.boiler.barrel;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * The joint between a boiler barrel and an adjacent fluid pipe. {@link #FACING} points toward the pipe.
 * The block itself is invisible; {@link BarrelConnectorRenderer} draws it.
 */
public class BarrelConnectorBlock extends BaseEntityBlock implements IWrenchable, SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    // Shapes indexed by facing: a 10x10 bore reaching 11 pixels in from the side that faces the pipe.
    private static final VoxelShape[] SHAPES = new VoxelShape[6];
    static {
        double lo = 3.0;
        double hi = 13.0;
        double outward = 11.0;
        double inward = 5.0;
        // The bore spans pixels 3 to 13 across. NORTH covers z 0 to 11 and SOUTH mirrors it to z 5
        // to 16, so each shape is 11 deep from the pipe side.
        SHAPES[Direction.NORTH.get3DDataValue()] = box(lo, lo, 0, hi, hi, outward);
        SHAPES[Direction.SOUTH.get3DDataValue()] = box(lo, lo, inward, hi, hi, 16);
        SHAPES[Direction.WEST.get3DDataValue()]  = box(0, lo, lo, outward, hi, hi);
        SHAPES[Direction.EAST.get3DDataValue()]  = box(inward, lo, lo, 16, hi, hi);
        SHAPES[Direction.DOWN.get3DDataValue()]  = box(lo, 0, lo, hi, outward, hi);
        SHAPES[Direction.UP.get3DDataValue()]    = box(lo, inward, lo, hi, 16, hi);
    }

    public BarrelConnectorBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(BarrelConnectorBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The array is indexed by get3DDataValue, matching how SHAPES was filled.
        return SHAPES[state.getValue(FACING).get3DDataValue()];
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the connector.
        return RenderShape.INVISIBLE;
    }

    // Needs a barrel body behind it, lying across the facing axis, and a pipe in front that fits this face.
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction toPipe = state.getValue(FACING);
        // The barrel body sits opposite the pipe. A null axis means that block is no barrel.
        Direction.Axis bodyAxis = BarrelPipeConnector.bodyAxis(level.getBlockState(pos.relative(toPipe.getOpposite())));
        // The pipe must sit on a side of the barrel, never at its end, so the body axis must
        // differ from the pipe axis.
        return bodyAxis != null && bodyAxis != toPipe.getAxis()
                && BarrelPipeConnector.pipeFitsFace(level.getBlockState(pos.relative(toPipe)), toPipe);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A waterlogged connector that can no longer survive turns back into water, so the water
        // source is kept.
        if (!canSurvive(state, level, pos)) {
            return state.getValue(WATERLOGGED) ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        if (state.getValue(WATERLOGGED)) {
            // The tick lets the held water keep flowing into nearby blocks.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return state;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged connector reports a still water source.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BoilerBlocks.createBarrelConnectorBE(pos, state);
    }

    /**
     * Break particles use the texture of the pipe the connector faces; when there is no such pipe, no
     * particles are spawned.
     */
    public static IClientBlockExtensions clientExtensions() {
        return new IClientBlockExtensions() {
            @Override
            public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine manager) {
                BlockState pipe = particlePipe(level, pos, state);
                if (pipe != null) {
                    // Spawns the pipe's break particles at the connector's position.
                    manager.destroy(pos, pipe);
                }
                // Always suppress the default particles of the invisible model.
                return true;
            }
        };
    }

    /** The default state of the fluid pipe from the faced block's mod, or null when that mod has none. */
    private static @Nullable BlockState particlePipe(BlockGetter level, BlockPos pos, BlockState state) {
        // The pipe is chosen by the namespace of the block the connector faces.
        Block pipe = BarrelConnectorRenderer.pipeOfSameMod(level.getBlockState(pos.relative(state.getValue(FACING))).getBlock());
        return pipe == null ? null : pipe.defaultBlockState();
    }

    /** Places a connector at {@code pos} facing {@code toPipe}, waterlogged if water is already there. */
    public static void place(Level level, BlockPos pos, Direction toPipe) {
        // Only still water counts, because flowing water has a different fluid type and does not
        // waterlog.
        boolean waterlogged = level.getFluidState(pos).getType() == Fluids.WATER;
        // UPDATE_ALL notifies neighbours and syncs the new state to clients.
        level.setBlock(pos, BoilerBlocks.BARREL_PIPE_CONNECTOR.get().defaultBlockState()
                .setValue(FACING, toPipe)
                .setValue(WATERLOGGED, waterlogged), Block.UPDATE_ALL);
    }
}
