/*
 * A block for a fluid hatch whose lid toggles open and closed on use. It can face any of the six
 * directions, can be waterlogged, and can carry the boiler flags RAISED, LIFTED and SLANT.
 * Placement sets the facing from the clicked face, the barrel flags from BoilerAttach, and the lid
 * hinge from where the click landed. Wrench rotation turns the facing and the hinge edge together,
 * then re-checks the barrel. While the block entity reports itself docked, the hatch refuses both
 * wrenching and closing. The outline starts as a plate chosen from the facing and RAISED, then
 * passes through BoilerShapes.raisedIf and SlantShapes.tilt.
 */
package com.rallarel.loconautics.content.hatch;

import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.BoilerShapes;
import com.rallarel.loconautics.content.boiler.slant.SlantShapes;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.rallarel.loconautics.foundation.pick.OversizeShape;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The block entity class and type that IBE needs come from getBlockEntityClass and
 * getBlockEntityType at the bottom of the class.
 */
public class FluidHatchBlock extends Block implements IBE<FluidHatchBlockEntity>, IWrenchable, SimpleWaterloggedBlock, OversizeShape {
    /**
     * The predicate accepts every value, so all six directions are valid. Placement points it at
     * the supporting block: a hatch set on top of a block faces DOWN.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class, d -> true);
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /** Which way the lid hinges (0-3, a quarter-turn each). */
    public static final IntegerProperty LID_HINGE = IntegerProperty.create("lid_hinge", 0, 3);
    /** Sitting on a boiler barrel: the shell shifts half a block against its facing. */
    public static final BooleanProperty RAISED = BooleanProperty.create("raised");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** How far a raised hatch shifts, in blocks. */
    public static final double BARREL_BULGE = 0.5;

    /**
     * Indexed by Direction.get3DDataValue. Each entry is a 0.75-wide plate, 0.25 thick, flush with
     * the side the hatch faces. For example, DOWN spans y 0 to 0.25.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[6];
    /** Bounding shapes for a raised hatch — a straight {@link #BARREL_BULGE} move of the base ones. */
    private static final VoxelShape[] SHAPES_RAISED = new VoxelShape[6];

    static {
        SHAPES[Direction.DOWN.get3DDataValue()] = Shapes.box(0.125, 0.0, 0.125, 0.875, 0.25, 0.875);
        SHAPES[Direction.UP.get3DDataValue()] = Shapes.box(0.125, 0.75, 0.125, 0.875, 1.0, 0.875);
        SHAPES[Direction.NORTH.get3DDataValue()] = Shapes.box(0.125, 0.125, 0.0, 0.875, 0.875, 0.25);
        SHAPES[Direction.SOUTH.get3DDataValue()] = Shapes.box(0.125, 0.125, 0.75, 0.875, 0.875, 1.0);
        SHAPES[Direction.WEST.get3DDataValue()] = Shapes.box(0.0, 0.125, 0.125, 0.25, 0.875, 0.875);
        SHAPES[Direction.EAST.get3DDataValue()] = Shapes.box(0.75, 0.125, 0.125, 1.0, 0.875, 0.875);
        for (Direction dir : Direction.values()) {
            // Raised shapes move against the facing.
            Direction toward = dir.getOpposite();
            // Example: a DOWN-facing hatch moves toward UP by 0.5, so its plate spans y 0.5 to
            // 0.75 instead of y 0 to 0.25.
            SHAPES_RAISED[dir.get3DDataValue()] = SHAPES[dir.get3DDataValue()]
                    .move(toward.getStepX() * BARREL_BULGE, toward.getStepY() * BARREL_BULGE, toward.getStepZ() * BARREL_BULGE);
        }
    }

    public FluidHatchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every property listed in createBlockStateDefinition is given a default here, including
        // the two boiler properties owned by other classes.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.DOWN)
                .setValue(OPEN, false)
                .setValue(LID_HINGE, 0)
                .setValue(RAISED, false)
                .setValue(WATERLOGGED, false)
                .setValue(BoilerAttach.LIFTED, false)
                .setValue(SlantSide.SLANT, SlantSide.NONE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Any property later passed to setValue must be registered here, or setValue throws.
        builder.add(FACING, OPEN, LID_HINGE, RAISED, WATERLOGGED, BoilerAttach.LIFTED, SlantSide.SLANT);
    }

    /** Whether a barrel supports the shell, which is what raises it. */
    private static boolean onBarrel(BlockGetter level, BlockPos pos, Direction face) {
        return BoilerAttach.raisedOn(level, pos, face);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // A docked hatch can't be wrenched.
        FluidHatchBlockEntity be = getBlockEntity(context.getLevel(), context.getClickedPos());
        // If there is no block entity, the wrench proceeds as usual.
        if (be != null && be.isDocked()) return InteractionResult.PASS;
        return IWrenchable.super.onWrenched(state, context);
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction targetedFace) {
        // The hinge is converted to a world side first. Facing and side then both turn clockwise
        // about the targeted face's axis, and hingeFor re-derives the hinge value for the new
        // facing. This keeps the lid hinged on the same physical edge after rotation.
        Direction.Axis axis = targetedFace.getAxis();
        Direction side = hingeSide(state.getValue(FACING), state.getValue(LID_HINGE));
        Direction facing = state.getValue(FACING).getClockWise(axis);
        return state.setValue(FACING, facing).setValue(LID_HINGE, hingeFor(facing, side.getClockWise(axis)));
    }

    @Override
    public BlockState updateAfterWrenched(BlockState newState, UseOnContext context) {
        // Slanted hatches keep their raised state; others re-check for a barrel.
        BlockState state = newState.getValue(SlantSide.SLANT).isSlanted()
                ? newState
                : newState.setValue(RAISED, onBarrel(context.getLevel(), context.getClickedPos(), newState.getValue(FACING)));
        return IWrenchable.super.updateAfterWrenched(state, context);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a block gives face UP, so the new hatch faces DOWN, toward the block
        // it was placed against.
        Direction face = context.getClickedFace();
        Direction facing = face.getOpposite();
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(RAISED, onBarrel(context.getLevel(), context.getClickedPos(), facing))
                .setValue(BoilerAttach.LIFTED, BoilerAttach.liftedOn(context.getLevel(), context.getClickedPos(), facing))
                .setValue(WATERLOGGED, context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER)
                // The lid hinges on the edge the player aimed at.
                .setValue(LID_HINGE, hingeFor(facing, hingeSideAimedAt(context, facing)));
    }

    /** The edge the player aimed at: the in-plane side the click lies furthest toward. A click
     *  too near the centre falls back to the player's horizontal direction on up/down faces,
     *  otherwise to up. */
    private static Direction hingeSideAimedAt(BlockPlaceContext context, Direction face) {
        // Each component ranges from -0.5 to 0.5 across the block.
        Vec3 offset = context.getClickLocation().subtract(Vec3.atCenterOf(context.getClickedPos()));
        Direction best = null;
        double bestOffset = 0.15; // a near-centre click has no opinion
        for (Direction side : Direction.values()) {
            // Sides on the facing axis are skipped, leaving the four edges of the lid's plane.
            if (side.getAxis() == face.getAxis()) continue;
            // Example: a DOWN-facing hatch clicked at offset (0.3, 0, -0.1) scores EAST at 0.3 and
            // NORTH at 0.1, so EAST wins. Offset (0.1, 0, 0.05) beats no side, so the fallback
            // applies.
            double along = side.getAxis().choose(offset.x, offset.y, offset.z) * side.getAxisDirection().getStep();
            if (along > bestOffset) {
                best = side;
                bestOffset = along;
            }
        }
        return best != null ? best : face.getAxis().isVertical() ? context.getHorizontalDirection() : Direction.UP;
    }

    /** Which world side the lid's hinge faces for the given facing and hinge value. */
    public static Direction hingeSide(Direction facing, int hinge) {
        // Base case, facing DOWN: hinge 0 gives (0,0,1), which is SOUTH; 1 gives EAST, 2 gives
        // NORTH and 3 gives WEST. SOUTH adds 180 degrees before tilting into its plane.
        double rad = Math.toRadians(hinge * 90.0 + (facing == Direction.SOUTH ? 180.0 : 0.0));
        double[] vec = {Math.sin(rad), 0, Math.cos(rad)};
        switch (facing) {
            case UP -> rotateX(vec, 180.0);
            // Worked example: NORTH with hinge 0 turns (0,0,1) into (0,-1,0), so the hinge faces
            // DOWN.
            case NORTH -> rotateX(vec, 90.0); // (sin,0,cos) → (sin,-cos,0)
            case SOUTH -> rotateX(vec, 270.0);// (sin,0,cos) → (sin,cos,0)
            case WEST -> { rotateX(vec, 90.0); rotateY(vec, 90.0); }
            case EAST -> { rotateX(vec, 90.0); rotateY(vec, 270.0); }
            default -> { /* DOWN: the base orientation */ }
        }
        // getNearest snaps the result to the closest direction. This absorbs rounding, since cos
        // of 90 degrees is not exactly zero.
        return Direction.getNearest(vec[0], vec[1], vec[2]);
    }

    /** The hinge value that faces the given world side (0 when none does). */
    public static int hingeFor(Direction facing, Direction side) {
        // The result always lies in the facing's plane, so a side on the facing axis matches no
        // hinge and the method returns 0.
        for (int hinge = 0; hinge < 4; hinge++)
            if (hingeSide(facing, hinge) == side) return hinge;
        return 0;
    }

    /**
     * Rotates about the X axis in place, changing only y and z.
     */
    private static void rotateX(double[] vec, double degrees) {
        double rad = Math.toRadians(degrees);
        double y = vec[1] * Math.cos(rad) - vec[2] * Math.sin(rad);
        double z = vec[1] * Math.sin(rad) + vec[2] * Math.cos(rad);
        vec[1] = y;
        vec[2] = z;
    }

    /**
     * Rotates about the Y axis in place, changing only x and z.
     */
    private static void rotateY(double[] vec, double degrees) {
        double rad = Math.toRadians(degrees);
        double x = vec[0] * Math.cos(rad) + vec[2] * Math.sin(rad);
        double z = -vec[0] * Math.sin(rad) + vec[2] * Math.cos(rad);
        vec[0] = x;
        vec[2] = z;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged hatch reports a still-water source, so the water shows and can be picked
        // up like a normal source.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // Scheduling a water tick on any neighbour change lets the contained water spread into
            // newly opened space.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The chunk renderer skips this block's model, so the block entity side has to draw the
        // hatch.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int face = state.getValue(FACING).get3DDataValue();
        // The chosen plate is first adjusted for LIFTED by BoilerShapes.raisedIf, then tilted for
        // the slant side.
        return SlantShapes.tilt(BoilerShapes.raisedIf(state.getValue(RAISED) ? SHAPES_RAISED[face] : SHAPES[face],
                        state.getValue(BoilerAttach.LIFTED)),
                state.getValue(SlantSide.SLANT));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (AllItems.WRENCH.isIn(stack)) {
            // Skipping the default interaction stops a wrench click from toggling the lid and
            // leaves the click to the wrench item.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // This holds the target state, so a false value means the player is trying to close the
        // hatch.
        boolean open = !state.getValue(OPEN);
        // A docked hatch can't be closed.
        if (!open) {
            FluidHatchBlockEntity be = getBlockEntity(level, pos);
            // CONSUME ends the click without changing the block, so the lid stays open.
            if (be != null && be.isDocked()) return InteractionResult.CONSUME;
        }
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_ALL);
        // A null player means the sound reaches everyone nearby, including the player who clicked.
        level.playSound(null, pos, open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1f, 1f);
        level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        // The client gets SUCCESS, which plays the hand swing; the server gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return IBE.super.getTicker(level, state, type);
    }

    @Override
    public Class<FluidHatchBlockEntity> getBlockEntityClass() {
        return FluidHatchBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FluidHatchBlockEntity> getBlockEntityType() {
        // The registered type is read through its holder on each call rather than stored in a
        // field.
        return LoconauticsRegistries.FLUID_HATCH_BE.get();
    }
}
