/*
 * A face-attached control panel whose boolean slot properties mark which slots are enabled, while
 * the parts in them live in the panel block entity reached through panelAt. Static tables
 * precompute a collision box per attach face, yaw and slot by turning floor-space boxes about X
 * and then Y. getShape joins the boxes of the enabled slots and falls back to a thin full-face
 * plate when no slot is enabled. Hand use, pick-block, breaking, sneak-wrenching and drops go
 * first to PanelHost's targeted-part hooks, and most of them fall back to normal block behaviour.
 * getTargetedSlot and aimedAtCenter map a hit position onto the panel using the angles from
 * getXRot and getYRot.
 */
package com.rallarel.loconautics.content.controls.panel;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import java.util.List;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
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
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A face-attached control panel with modular slots. Each slot is a {@link BooleanProperty}; the
 * part held in a slot lives in the {@link PanelBlockEntity} (see {@link PanelHost}).
 * <p>
 * Collision shapes come from the held part's type per slot, falling back to a flat footprint.
 * Breaking or sneak-wrenching may take the aimed part instead of the whole panel.
 */
public abstract class PanelBlock extends FaceAttachedHorizontalDirectionalBlock implements IWrenchable, PanelHost, BlockSubLevelAssemblyListener, SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    // Flat slot footprint in "floor" space, offset per slot (or centered).
    public static final double[] FLAT_SLOT_BOX = {1, 0, 1, 7, 2, 7};
    /**
     * Used in place of each slot's model offset when building centered shapes; added to
     * FLAT_SLOT_BOX it gives x and z 5..11, a 6-pixel box around the block middle.
     */
    public static final double CENTER_OFFSET = 4;

    /**
     * Plates two pixels thick, indexed by Direction ordinal and filled in the static block;
     * getShape returns one of them when no slot is enabled.
     */
    private static final VoxelShape[] FULL = new VoxelShape[Direction.values().length];

    /**
     * Fallback shapes for slots that are enabled but hold no part, built from the slot model
     * offsets.
     */
    private static final VoxelShape[][][] FLAT_SHAPES = buildShapes(FLAT_SLOT_BOX);

    static {
        // Each plate lies against the block side it is indexed by, for example DOWN covers y 0..2
        // and UP covers y 14..16.
        FULL[Direction.DOWN.ordinal()] = Block.box(0, 0, 0, 16, 2, 16);
        FULL[Direction.UP.ordinal()] = Block.box(0, 14, 0, 16, 16, 16);

        FULL[Direction.NORTH.ordinal()] = Block.box(0, 0, 0, 16, 16, 2);
        FULL[Direction.SOUTH.ordinal()] = Block.box(0, 0, 14, 16, 16, 16);

        FULL[Direction.WEST.ordinal()] = Block.box(0, 0, 0, 2, 16, 16);
        FULL[Direction.EAST.ordinal()] = Block.box(14, 0, 0, 16, 16, 16);
    }

    /**
     * Builds {@code [face][yawIdx][slot]} VoxelShapes for an axis-aligned slot box defined in floor
     * space, rotated for each attach face and yaw.
     */
    public static VoxelShape[][][] buildShapes(double[] slotBox) {
        // The non-centered variant places each box at its slot's modelX and modelZ offsets.
        return buildShapes(slotBox, false);
    }

    public static VoxelShape[][][] buildShapes(double[] slotBox, boolean centered) {
        // The table is indexed as [AttachFace ordinal][yaw index from yawIndex][PanelSlot
        // ordinal], so callers must index it the same way getShape does.
        VoxelShape[][][] shapes = new VoxelShape[AttachFace.values().length][4][PanelSlot.values().length];
        // Quarter turns about X per face: a floor box is left as is, a wall box stands up, and a
        // ceiling box is flipped upside down.
        int[] faceRot = new int[3];
        faceRot[AttachFace.FLOOR.ordinal()] = 0;
        faceRot[AttachFace.WALL.ordinal()] = 90;
        faceRot[AttachFace.CEILING.ordinal()] = 180;

        for (AttachFace face : AttachFace.values()) {
            for (int yawIdx = 0; yawIdx < 4; yawIdx++) {
                // Ceiling boxes get an extra half turn of yaw, matching the extra π that getYRot
                // adds for the ceiling.
                int floorYOffset = face == AttachFace.CEILING ? 2 : 0;
                int finalYRot = ((yawIdx + floorYOffset) % 4) * 90;

                for (PanelSlot slot : PanelSlot.values()) {
                    double offX = centered ? CENTER_OFFSET : slot.modelX;
                    double offZ = centered ? CENTER_OFFSET : slot.modelZ;
                    // The box is moved in floor space before any rotation; with centered set,
                    // {1,0,1,7,2,7} becomes {5,0,5,11,2,11}.
                    double[] box = {slotBox[0] + offX, slotBox[1], slotBox[2] + offZ, slotBox[3] + offX, slotBox[4], slotBox[5] + offZ};
                    // Example: one X turn of {5,0,5,11,2,11} gives {5,5,14,11,11,16}, a plate on
                    // the south side like FULL's SOUTH entry.
                    box = rotateX(box, faceRot[face.ordinal()]);
                    // Example: one Y turn of {5,5,14,11,11,16} gives {0,5,5,2,11,11}, which moves
                    // the plate to the west side.
                    box = rotateY(box, finalYRot);
                    shapes[face.ordinal()][yawIdx][slot.ordinal()] =
                            Block.box(box[0], box[1], box[2], box[3], box[4], box[5]);
                }
            }
        }
        return shapes;
    }

    /**
     * Yaw index from horizontal facing: (facing + 2) % 4 → 0:N, 1:E, 2:S, 3:W.
     */
    private static int yawIndex(Direction facing) {
        // get2DDataValue gives S=0, W=1, N=2, E=3, so adding 2 mod 4 maps NORTH 2→0 and SOUTH 0→2.
        return ((facing.get2DDataValue() + 2) % 4);
    }

    private static double[] rotateX(double[] b, int degrees) {
        double[] out = b;
        for (int i = 0; i < degrees / 90; i++) {
            // Each quarter turn maps (x,y,z) to (x, z, 16−y); the 16−y step swaps which corner is
            // smaller, so the result is normalized.
            out = normalize(new double[]{out[0], out[2], 16 - out[1], out[3], out[5], 16 - out[4]});
        }
        return out;
    }

    private static double[] rotateY(double[] b, int degrees) {
        double[] out = b;
        for (int i = 0; i < degrees / 90; i++) {
            // Each quarter turn maps (x,y,z) to (16−z, y, x), turning a box about the block's
            // vertical center line.
            out = normalize(new double[]{16 - out[2], out[1], out[0], 16 - out[5], out[4], out[3]});
        }
        return out;
    }

    private static double[] normalize(double[] b) {
        // Puts each axis back in min-then-max order after a rotation has swapped the corners.
        return new double[]{
                Math.min(b[0], b[3]),
                Math.min(b[1], b[4]),
                Math.min(b[2], b[5]),
                Math.max(b[0], b[3]),
                Math.max(b[1], b[4]),
                Math.max(b[2], b[5])
        };
    }

    protected PanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every slot starts disabled and the block starts dry, so a fresh panel takes the
        // full-face plate as its shape.
        BlockState state = defaultBlockState().setValue(WATERLOGGED, false);
        for (var slot : PanelSlot.PROPERTIES) state = state.setValue(slot, false);
        registerDefaultState(state);
    }

    /**
     * The panel block entity at {@code pos}, or null if it isn't a panel. Part hooks delegate here.
     */
    @Nullable
    protected static PanelBlockEntity panelAt(BlockGetter level, BlockPos pos) {
        return PanelHost.panelAt(level, pos);
    }

    // Sable sub-level compatibility

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        // Only a panel block entity at the new position is told about the move, and it receives
        // the offset from the old position to the new one.
        PanelBlockEntity panel = resultingLevel.getBlockEntity(newPos) instanceof PanelBlockEntity p ? p : null;
        if (panel != null) panel.onAssembled(newPos.subtract(oldPos));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACE and FACING are added here because getShape, canSurvive and the rotation helpers
        // read them; the slot properties come from PanelSlot.PROPERTIES.
        super.createBlockStateDefinition(builder.add(FACE, FACING));
        builder.add(WATERLOGGED);
        builder.add(PanelSlot.PROPERTIES);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A waterlogged panel schedules a water tick on each neighbour update so the water inside
        // keeps flowing.
        if (state.getValue(WATERLOGGED))
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The supporting block lies opposite the connected direction, and the face checked is the
        // one turned toward the panel.
        Direction direction = getConnectedDirection(state).getOpposite();
        BlockPos target = pos.relative(direction);
        return level.getBlockState(target).isFaceSturdy(level, target, direction.getOpposite());
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState placement = super.getStateForPlacement(context);
        if (placement == null) return null;
        // The panel is waterlogged only when the clicked position holds water source fluid, since
        // flowing water is a different fluid type.
        placement = placement.setValue(WATERLOGGED,
                context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER);
        // For floor placement the facing chosen by the parent is reversed.
        if (placement.getValue(FACE) == AttachFace.FLOOR)
            placement = placement.setValue(FACING, placement.getValue(FACING).getOpposite());
        return placement;
    }

    // interaction (hand)

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        /// Order:
        /// 1. Control part item → configure that part;
        /// 2. Other item → label;
        /// 3. Otherwise → super
        ItemInteractionResult result = configureTargetedPart(stack, state, level, pos, player, hit);
        // PASS_TO_DEFAULT_BLOCK_INTERACTION means a step declined, so the next step in the order
        // gets the click.
        if (result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return result;
        result = labelTargetedPart(stack, state, level, pos, player, hit);
        if (result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return result;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // An empty-handed click has no fallback here; the targeted-part result is returned as is.
        return useTargetedPart(state, level, pos, player, hit);
    }

    // Middle-click picks the aimed part's item, or the panel when there is none.
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level,
                                       BlockPos pos, Player player) {
        // An empty stack means no part was aimed at, so the parent's pick-block item is used
        // instead.
        ItemStack stack = targetedPartStack(state, target, level, pos, player);
        return stack.isEmpty() ? super.getCloneItemStack(state, target, level, pos, player) : stack;
    }

    // Breaking may take the aimed part instead of the whole panel.
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Returning false leaves the panel in place, so breaking removes only the aimed part.
        if (takeTargetedPartOnBreak(state, level, pos, player)) return false;
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        // The client reports success without acting, and only the server runs the parent's wrench
        // behaviour.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        return IWrenchable.super.onWrenched(state, context);
    }

    // Sneak-wrenching takes the aimed part.

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        return takeTargetedPartWithWrench(state, context);
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // A null result falls back to the normal loot drops, while a list replaces them entirely.
        List<ItemStack> drops = PanelHost.partDrops(params);
        return drops == null ? super.getDrops(state, params) : drops;
    }

    /** Release held parts when the block is replaced by a different block. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Changes within the same block, such as toggling a slot or waterlogging, keep the parts;
        // only replacement by another block releases them.
        if (!state.is(newState.getBlock())) {
            PanelBlockEntity panel = panelAt(level, pos);
            if (panel != null) panel.releaseParts();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        AttachFace face = state.getValue(FACE);
        // These two indices select the table row that matches how buildShapes rotated the boxes.
        int facingIndex = yawIndex(state.getValue(FACING));
        PanelBlockEntity panel = panelAt(level, pos);
        VoxelShape shape = null;
        for (PanelSlot slot : PanelSlot.values()) {
            if (state.getValue(slot.property())) {
                // Per-part shape set; fall back to the flat footprint when the slot is enabled
                // but holds no part, so the slot stays clickable.
                var held = panel == null ? null : panel.getPart(slot);
                // Centered panels use the part type's centered table, so every slot's box sits in
                // the block middle.
                boolean centered = panel != null && panel.isCentered();
                VoxelShape[][][] shapes = held == null ? FLAT_SHAPES
                        : centered ? held.type().centeredShapes() : held.type().shapes();
                VoxelShape part = shapes[face.ordinal()][facingIndex][slot.ordinal()];
                // Shapes of the enabled slots are joined, so each enabled slot stays hittable.
                shape = shape == null ? part : Shapes.or(shape, part);
            }
        }
        // Example: on a floor panel the connected direction is UP, its opposite is DOWN, and the
        // plate covers y 0..2.
        return shape != null ? shape : FULL[getConnectedDirection(state).getOpposite().ordinal()];
    }

    @Override
    public PanelSlot targetedSlot(BlockPos pos, BlockState state, Vec3 clickLocation) {
        return getTargetedSlot(pos, state, clickLocation);
    }

    public static boolean mountedOn(BlockState state, Direction face) {
        return getConnectedDirection(state) == face;
    }

    // Whether the click lies near the panel face's center.
    public static boolean aimedAtCenter(BlockPos pos, BlockState state, Vec3 clickLocation) {
        Vec3 localClick = clickLocation.subtract(Vec3.atLowerCornerOf(pos));
        // 57.29578 is degrees per radian; the half turn about Y and the turn about X plus 90
        // degrees move the floor-space center onto the panel's face.
        Vec3 vec = VecHelper.rotateCentered(new Vec3(.5, 0, .5), 180, Direction.Axis.Y);
        vec = VecHelper.rotateCentered(vec, 57.29578F * getXRot(state) + 90, Direction.Axis.X);
        vec = VecHelper.rotateCentered(vec, 57.29578F * getYRot(state), Direction.Axis.Y);
        // 0.0324 is 0.18 squared, so a click counts when it lies within 0.18 blocks of the face
        // center.
        return vec.distanceToSqr(localClick) < 0.0324;
    }

    public static PanelSlot getTargetedSlot(BlockPos pos, BlockState state, Vec3 clickLocation) {
        double bestDistance = Double.MAX_VALUE;
        // BOTTOM_LEFT is kept only if no slot's distance compares at or below the running best,
        // such as when the click has NaN coordinates.
        PanelSlot bestSlot = PanelSlot.BOTTOM_LEFT;
        Vec3 localClick = clickLocation.subtract(Vec3.atLowerCornerOf(pos));
        float xRot = 57.29578F * getXRot(state);
        float yRot = 57.29578F * getYRot(state);

        for (PanelSlot slot : PanelSlot.values()) {
            // Each slot's center is placed at quarter points of the floor square; an offset of 1
            // gives .75, and an offset of 0 gives .25.
            Vec3 vec = new Vec3(.25 + slot.xOffset * .5, 0, .25 + slot.yOffset * .5);
            vec = VecHelper.rotateCentered(vec, 180, Direction.Axis.Y);
            vec = VecHelper.rotateCentered(vec, xRot + 90, Direction.Axis.X);
            vec = VecHelper.rotateCentered(vec, yRot, Direction.Axis.Y);
            double diff = vec.distanceToSqr(localClick);
            // Equal distances are not skipped, so a tie goes to the slot that comes later in
            // values() order.
            if (diff > bestDistance) continue;
            bestDistance = diff;
            bestSlot = slot;
        }

        return bestSlot;
    }

    public static float getXRot(BlockState state) {
        AttachFace face = state.getOptionalValue(FACE).orElse(AttachFace.FLOOR);
        // The result is in radians: π/2 for the ceiling, −π/2 for the floor and 0 for walls, with
        // FLOOR assumed when the property is missing.
        return face == AttachFace.CEILING ? Mth.PI / 2 : face == AttachFace.FLOOR ? -Mth.PI / 2 : 0;
    }

    public static float getYRot(BlockState state) {
        Direction facing = state.getOptionalValue(FACING).orElse(Direction.SOUTH);
        AttachFace face = state.getOptionalValue(FACE).orElse(AttachFace.FLOOR);
        // The ceiling adds π to the facing angle, matching the extra half turn of yaw in
        // buildShapes.
        return AngleHelper.rad(AngleHelper.horizontalAngle(facing))
                + (face == AttachFace.CEILING ? Mth.PI : 0);
    }
}
