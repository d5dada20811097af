package com.rallarel.loconautics.content.hose.winch;

import com.rallarel.loconautics.common.strand.StrandRemap;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Hose Winch — a directional kinetic block that holds one end of a hose strand and pays
 * it out towards the nozzle.
 *
 * <p>Strand kind: {@link com.rallarel.loconautics.common.strand.StrandKind#WINCH_HOSE}.
 */
public class HoseWinchBlock extends DirectionalAxisKineticBlock
        implements IBE<HoseWinchBlockEntity>, BlockSubLevelAssemblyListener, BlockSubLevelCollisionShape {

    /** Whether this winch carries a hose coil; selects the larger outline shape. */
    public static final BooleanProperty HAS_COIL = BooleanProperty.create("has_coil");

    /** Mirrors whether the block currently receives a redstone signal. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public HoseWinchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(HAS_COIL, false)
                .setValue(POWERED, false));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // The parent can refuse the placement and return null; pass that through unchanged.
        if (state == null) return null;
        // Start POWERED from the current neighbour signal, since neighborChanged only runs once a
        // neighbour updates.
        return state.setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The parent adds FACING and AXIS_ALONG_FIRST_COORDINATE; both extra properties must be
        // registered here for the constructor's setValue calls to work.
        builder.add(HAS_COIL, POWERED);
    }

    @Override
    protected Direction getFacingForPlacement(BlockPlaceContext context) {
        // Facing points into the clicked face; placing on top of a block gives DOWN, which is the
        // unrotated base shape.
        return context.getClickedFace().getOpposite();
    }

    @Override
    protected boolean getAxisAlignmentForPlacement(BlockPlaceContext context) {
        // True unless the player looks along X; looking north (Z axis) gives true.
        return context.getHorizontalDirection().getAxis() != Direction.Axis.X;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The shaft axis is always horizontal and perpendicular to the facing; only vertical
        // facings use the flag to choose X or Z.
        return switch (state.getValue(FACING).getAxis()) {
            case Y -> state.getValue(AXIS_ALONG_FIRST_COORDINATE) ? Direction.Axis.X : Direction.Axis.Z;
            case X -> Direction.Axis.Z;
            case Z -> Direction.Axis.X;
        };
    }

    // ----- placed-block outline shape ------------------------------------------------

    private static final VoxelShape FRAME = Shapes.or(
            // The base plate — a thin horizontal slab at the bottom of the block.
            Block.box(0, 0, 3, 16, 3, 13),
            // The two vertical end-cap plates that frame the coil (X-min and X-max ends).
            Block.box(0, 2, 2, 3, 14, 14),
            Block.box(13, 2, 2, 16, 14, 14)
    );

    /** Empty (no coil) — the frame plus the bare drum between the end plates. */
    private static final VoxelShape EMPTY_SHAPE = Shapes.or(FRAME,
            Block.box(3, 4.5, 4.5, 13, 11.5, 11.5));

    /** Full coil — the frame plus the wound hose filling the space between the end plates. */
    private static final VoxelShape COILED_SHAPE = Shapes.or(FRAME,
            Block.box(3, 2, 2, 13, 14, 14));

    /** Outline shapes per facing, for both values of {@code AXIS_ALONG_FIRST_COORDINATE}. */
    private static final Map<Direction, VoxelShape> SHAPES_ALONG = shapes(EMPTY_SHAPE, true);
    /**
     * Shapes are built box by box, so all variants are made once at class load rather than per
     * getShape call.
     */
    private static final Map<Direction, VoxelShape> SHAPES_ACROSS = shapes(EMPTY_SHAPE, false);
    private static final Map<Direction, VoxelShape> COILED_ALONG = shapes(COILED_SHAPE, true);
    private static final Map<Direction, VoxelShape> COILED_ACROSS = shapes(COILED_SHAPE, false);

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean along = state.getValue(AXIS_ALONG_FIRST_COORDINATE);
        Map<Direction, VoxelShape> shapes = state.getValue(HAS_COIL)
                ? (along ? COILED_ALONG : COILED_ACROSS)
                : (along ? SHAPES_ALONG : SHAPES_ACROSS);
        // Every map holds all six directions, so this never returns null.
        return shapes.get(state.getValue(FACING));
    }

    // ----- Sable sub-level collision shape (physics base) ----------------------------

    /** A thin plate (0.25 high) at the bottom of the block, used as the physics shape. */
    private static final VoxelShape PHYSICS_BASE = Block.box(1, 0, 1, 15, 0.25, 15);

    /**
     * Sub-level physics collision shapes per facing, for both values of
     * {@code AXIS_ALONG_FIRST_COORDINATE}. Built from {@link #PHYSICS_BASE}.
     */
    private static final Map<Direction, VoxelShape> PHYSICS_ALONG = shapes(PHYSICS_BASE, true);
    private static final Map<Direction, VoxelShape> PHYSICS_ACROSS = shapes(PHYSICS_BASE, false);

    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        boolean along = state.getValue(AXIS_ALONG_FIRST_COORDINATE);
        // The physics plate ignores HAS_COIL, so coiled and empty winches collide the same way.
        Map<Direction, VoxelShape> shapes = along ? PHYSICS_ALONG : PHYSICS_ACROSS;
        return shapes.get(state.getValue(FACING));
    }

    /** Rotates the base shape into place for every facing. */
    private static Map<Direction, VoxelShape> shapes(VoxelShape base, boolean along) {
        // Only UP and DOWN use the flag; the horizontal facings get fixed Y turns, so the along
        // and across maps differ only for vertical facings.
        int flat = along ? 0 : 1;
        EnumMap<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        // DOWN is the base as modelled, with the plate at y = 0; UP flips it with two X turns.
        shapes.put(Direction.DOWN, turn(base, 0, flat));
        shapes.put(Direction.UP, turn(base, 2, flat));
        // Three X turns tip the shape onto its side, and the Y turns then pick the horizontal
        // direction.
        shapes.put(Direction.NORTH, turn(base, 3, 2));
        shapes.put(Direction.SOUTH, turn(base, 3, 0));
        shapes.put(Direction.EAST, turn(base, 3, 3));
        shapes.put(Direction.WEST, turn(base, 3, 1));
        return shapes;
    }

    /** Turn around X, then around Y, by the given number of quarter turns. */
    private static VoxelShape turn(VoxelShape shape, int turnsX, int turnsY) {
        // Quarter turns about different axes do not commute, so X must come before Y.
        for (int i = 0; i < turnsX; i++) shape = turnClockwiseX(shape);
        for (int i = 0; i < turnsY; i++) shape = turnClockwiseY(shape);
        return shape;
    }

    /** Turn the shape a quarter turn around the X axis in block-local space. */
    private static VoxelShape turnClockwiseX(VoxelShape shape) {
        List<VoxelShape> turned = new ArrayList<>();
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) ->
                turned.add(Shapes.box(x1, 1 - z2, y1, x2, 1 - z1, y2)));
        // An empty input shape reduces to Shapes.empty().
        return turned.stream().reduce(Shapes.empty(), Shapes::or);
    }

    /** Turn the shape a quarter turn around the Y axis in block-local space. */
    private static VoxelShape turnClockwiseY(VoxelShape shape) {
        List<VoxelShape> turned = new ArrayList<>();
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) ->
                turned.add(Shapes.box(1 - z2, y1, x1, 1 - z1, y2, x2)));
        return turned.stream().reduce(Shapes.empty(), Shapes::or);
    }

    // ----- lifecycle -----------------------------------------------------------------

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a real change of block counts as breaking; POWERED or HAS_COIL updates keep the
        // same block. This must run before super.onRemove, while the block entity still exists.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof HoseWinchBlockEntity be) {
            be.onWinchBroken();
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                BlockPos fromPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, movedByPiston);
        // Block state is written on the server only and reaches clients through the update flag.
        if (level.isClientSide) return;
        boolean powered = level.hasNeighborSignal(pos);
        // Skip the write when nothing changed, so repeated neighbour updates cost nothing.
        if (state.getValue(POWERED) != powered) {
            // UPDATE_CLIENTS alone resyncs clients without notifying neighbours.
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
        }
    }

    // ----- sub-level assembly --------------------------------------------------------

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel,
                          BlockState newState, BlockPos oldPos, BlockPos newPos) {
        // Passes both levels and both positions so StrandRemap can carry strand state from oldPos
        // to newPos.
        StrandRemap.afterMove(originLevel, resultingLevel, oldPos, newPos);
    }

    // ----- IBE -----------------------------------------------------------------------

    @Override
    public Class<HoseWinchBlockEntity> getBlockEntityClass() {
        return HoseWinchBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HoseWinchBlockEntity> getBlockEntityType() {
        return LoconauticsRegistries.HOSE_WINCH_BE.get();
    }
}
