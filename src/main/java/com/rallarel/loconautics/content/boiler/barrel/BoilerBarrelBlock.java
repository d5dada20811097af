/*
 * Defines a boiler barrel block, small or big, that lies along its facing axis. Each end of the
 * barrel carries three flags: joined to the neighbour, wrench override, and smoke stack. Placement
 * takes the facing and the smoke end from the player's look, then joins each end to a barrel of
 * the same size on the same axis or, for small barrels only, to a firebox backing onto it.
 * Neighbour shape updates and onPlace recompute those joins, with the wrench flag inverting the
 * detected result. Wrenching an end face toggles its smoke stack, while wrenching a side toggles
 * the seam at the nearer end on both barrels. Rotation and mirroring carry the end flags along
 * with the turn.
 */
package com.rallarel.loconautics.content.boiler.barrel;

import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.BoilerLinePlacement;
import com.rallarel.loconautics.content.boiler.BoilerPlacement;
import com.rallarel.loconautics.content.boiler.BoilerShapes;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlock;
import com.rallarel.loconautics.content.boiler.firebox.FireboxGroups;
import com.rallarel.loconautics.foundation.pick.OversizeShape;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import java.util.function.UnaryOperator;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BoilerBarrelBlock extends DirectionalBlock implements IWrenchable, EntityBlock, BlockSubLevelCollisionShape, OversizeShape {

    /**
     * Join flags for the end toward the axis's positive (POS) or negative (NEG) direction,
     * whatever the facing sign; on a Z-axis barrel POS is the south end and NEG the north end.
     */
    public static final BooleanProperty CONNECTED_POS = BooleanProperty.create("connected_pos");
    public static final BooleanProperty CONNECTED_NEG = BooleanProperty.create("connected_neg");

    /**
     * Per-end wrench overrides: when set, that end's join is the opposite of what auto-detection
     * finds, and updateShape clears the override once the neighbour stops qualifying.
     */
    public static final BooleanProperty WRENCHED_POS = BooleanProperty.create("wrenched_pos");
    public static final BooleanProperty WRENCHED_NEG = BooleanProperty.create("wrenched_neg");

    /**
     * Per-end smoke stack marks, keyed by axis end like the joins and flipped by wrenching that
     * end face.
     */
    public static final BooleanProperty SMOKE_POS = BooleanProperty.create("smoke_pos");
    public static final BooleanProperty SMOKE_NEG = BooleanProperty.create("smoke_neg");

    /**
     * Registered once when the class loads; its predicates accept only big barrel states and block
     * items of big barrels, and it lines placements up along FACING. Small barrels use
     * BoilerLinePlacement instead (see useItemOn).
     */
    private static final int BIG_HELPER_ID = PlacementHelpers.register(
            new BoilerPlacement(
                    state -> state.getBlock() instanceof BoilerBarrelBlock b && b.big,
                    stack -> stack.getItem() instanceof BlockItem i
                            && i.getBlock() instanceof BoilerBarrelBlock b && b.big,
                    FACING));

    /**
     * Serialises the colour and size alongside the block properties, in the same order as the
     * constructor's parameters.
     */
    public static final MapCodec<BoilerBarrelBlock> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            propertiesCodec(),
            Codec.STRING.fieldOf("color").forGetter(b -> b.color),
            Codec.BOOL.fieldOf("big").forGetter(b -> b.big)
    ).apply(inst, BoilerBarrelBlock::new));

    public final String color;
    public final boolean big;

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    public BoilerBarrelBlock(BlockBehaviour.Properties properties, String color, boolean big) {
        super(properties);
        this.color = color;
        this.big = big;
        // Every end flag starts false, so a barrel has no joins until getStateForPlacement or
        // onPlace fills in its ends.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(CONNECTED_POS, false)
                .setValue(CONNECTED_NEG, false)
                .setValue(WRENCHED_POS, false)
                .setValue(WRENCHED_NEG, false)
                .setValue(SMOKE_POS, false)
                .setValue(SMOKE_NEG, false)
                .setValue(BoilerAttach.RAISED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CONNECTED_POS, CONNECTED_NEG, WRENCHED_POS, WRENCHED_NEG,
                SMOKE_POS, SMOKE_NEG, BoilerAttach.RAISED);
    }

    /**
     * The outline depends only on axis and size, so both facings along an axis share one shape;
     * RAISED selects the raised variant through raisedIf.
     */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return BoilerShapes.raisedIf(
                BoilerShapes.visual(state.getValue(FACING).getAxis(), big),
                state.getValue(BoilerAttach.RAISED));
    }

    /**
     * Collision defers to the sub-level shape, so world collision and sub-level collision always
     * agree.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return getSubLevelCollisionShape(level, state);
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        return BoilerShapes.raisedIf(
                BoilerShapes.collision(state.getValue(FACING).getAxis(), big),
                state.getValue(BoilerAttach.RAISED));
    }

    /**
     * An empty occlusion shape means faces of neighbouring blocks are never culled against this
     * barrel.
     */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    /**
     * Full brightness keeps this block from adding ambient-occlusion darkening to the corners of
     * nearby faces.
     */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    /**
     * True when the block at pos is a barrel of the same size lying on axis (either facing), or,
     * for a small barrel, a firebox backing onto end. updateShape and hasPartner use it to decide
     * whether an end has any partner at all.
     */
    private boolean sameFamily(LevelAccessor level, BlockPos pos, Direction.Axis axis, Direction end) {
        BlockState s = level.getBlockState(pos);
        return (s.getBlock() instanceof BoilerBarrelBlock other && other.big == big
                && s.getValue(FACING).getAxis() == axis)
                || fireboxBack(level, pos, s, end);
    }

    // For a small barrel: the neighbour is a firebox whose horizontal facing
    // (taken from its controller when it has one) equals `end`.
    private boolean fireboxBack(LevelAccessor level, BlockPos pos, BlockState neighbor, Direction end) {
        // Big barrels never join fireboxes.
        if (big || !(neighbor.getBlock() instanceof FireboxBlock)) return false;
        BlockPos controller = FireboxGroups.controllerOf(level, pos);
        // A firebox that has no controller supplies its own facing.
        BlockState facingState = controller == null ? neighbor : level.getBlockState(controller);
        return facingState.getValue(BlockStateProperties.HORIZONTAL_FACING) == end;
    }

    // Whether the `end`-side neighbour at `neighborPos` leads into a firebox: the
    // firebox itself, or a small barrel facing `end` that is joined on that end.
    // Always false for a big barrel.
    private boolean towardFirebox(LevelAccessor level, BlockPos neighborPos, Direction end) {
        if (big) return false;
        BlockState s = level.getBlockState(neighborPos);
        // The second case carries a firebox's pull down a chain. Example: a firebox east of barrel
        // A faces EAST, so A joins it and turns to face EAST; a barrel B placed west of A then
        // sees A facing EAST and joined on its east end, and B faces EAST too.
        return fireboxBack(level, neighborPos, s, end)
                || (s.getBlock() instanceof BoilerBarrelBlock other
                && !other.big && s.getValue(FACING) == end && s.getValue(connectedFor(end.getAxis(), end)));
    }

    /**
     * The auto-detected join for one end: a firebox backing onto it, or a barrel that passes
     * sameFamily.
     */
    private boolean autoJoins(LevelAccessor level, BlockPos pos, Direction.Axis axis, Direction end) {
        BlockState s = level.getBlockState(pos);
        return fireboxBack(level, pos, s, end) || (s.getBlock() instanceof BoilerBarrelBlock && sameFamily(level, pos, axis, end));
    }

    /**
     * X gives EAST, Y gives UP and Z gives SOUTH.
     */
    static Direction positiveOf(Direction.Axis axis) {
        return Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
    }

    /**
     * Any direction other than the positive one maps to NEG, including directions off the axis, so
     * callers check the axis first.
     */
    static BooleanProperty connectedFor(Direction.Axis axis, Direction toNeighbor) {
        return toNeighbor == positiveOf(axis) ? CONNECTED_POS : CONNECTED_NEG;
    }

    static BooleanProperty wrenchedFor(Direction.Axis axis, Direction toNeighbor) {
        return toNeighbor == positiveOf(axis) ? WRENCHED_POS : WRENCHED_NEG;
    }

    static BooleanProperty smokeEndFor(Direction.Axis axis, Direction toEnd) {
        return toEnd == positiveOf(axis) ? SMOKE_POS : SMOKE_NEG;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return turnEnds(state, rotation::rotate);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it applies to this facing, so mirroring reuses turnEnds.
        Rotation turn = mirror.getRotation(state.getValue(FACING));
        return turnEnds(state, turn::rotate);
    }

    // Rotates the facing and moves every end-keyed mark (seam joins, wrench
    // flags, stack smoke) to the rotated POSITIVE/NEGATIVE end, swapping them
    // when the positive end turns to a negative direction.
    private static BlockState turnEnds(BlockState state, UnaryOperator<Direction> turn) {
        Direction facing = state.getValue(FACING);
        // Example: rotating clockwise by 90 turns EAST into SOUTH, which is still positive, so the
        // flags keep their ends; rotating by 180 turns EAST into WEST, so POS and NEG trade
        // places. Rotation leaves vertical facings unchanged, so they never swap.
        boolean swapped = turn.apply(positiveOf(facing.getAxis())).getAxisDirection()
                != Direction.AxisDirection.POSITIVE;
        return state.setValue(FACING, turn.apply(facing))
                .setValue(CONNECTED_POS, state.getValue(swapped ? CONNECTED_NEG : CONNECTED_POS))
                .setValue(CONNECTED_NEG, state.getValue(swapped ? CONNECTED_POS : CONNECTED_NEG))
                .setValue(WRENCHED_POS, state.getValue(swapped ? WRENCHED_NEG : WRENCHED_POS))
                .setValue(WRENCHED_NEG, state.getValue(swapped ? WRENCHED_POS : WRENCHED_NEG))
                .setValue(SMOKE_POS, state.getValue(swapped ? SMOKE_NEG : SMOKE_POS))
                .setValue(SMOKE_NEG, state.getValue(swapped ? SMOKE_POS : SMOKE_NEG));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The barrel faces back toward the player and the smoke stack goes on the far end. Looking
        // north gives facing SOUTH and SMOKE_NEG, because north is the negative Z end. Sneaking
        // places the barrel raised.
        Direction look = context.getNearestLookingDirection();
        Direction facing = look.getOpposite();
        Direction.Axis axis = facing.getAxis();

        BlockState state = defaultBlockState()
                .setValue(FACING, facing)
                .setValue(smokeEndFor(axis, look), true)
                .setValue(BoilerAttach.RAISED, context.isSecondaryUseActive());

        // The positive end is handled first, so if both ends lead into a firebox the negative end
        // sets the final facing. Facing only ever changes to an end on the same axis, so axis
        // stays valid for the whole loop.
        for (Direction end : new Direction[]{positiveOf(axis), positiveOf(axis).getOpposite()}) {
            boolean join = autoJoins(context.getLevel(), context.getClickedPos().relative(end), axis, end);
            state = state.setValue(connectedFor(axis, end), join);

            // a joined end that leads into a firebox turns the barrel to face it
            if (join && towardFirebox(context.getLevel(), context.getClickedPos().relative(end), end)) {
                state = state.setValue(FACING, end);
            }
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction,
                                     BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        Direction.Axis axis = state.getValue(FACING).getAxis();
        // Neighbours off the barrel's axis never change its state.
        if (direction.getAxis() != axis) return state;
        BooleanProperty connected = connectedFor(axis, direction);
        BooleanProperty wrenched = wrenchedFor(axis, direction);
        // Losing the partner clears both the join and the override, so any later neighbour starts
        // again from auto-detection.
        if (!sameFamily(level, neighborPos, axis, direction)) {
            return state.setValue(connected, false).setValue(wrenched, false);
        }
        // the wrenched flag inverts the auto-detected join
        boolean join = autoJoins(level, neighborPos, axis, direction)
                != state.getValue(wrenched);
        // Example: a same-family neighbour (auto true) with the end wrenched gives false, so a
        // seam wrenched open stays open through later updates.
        state = state.setValue(connected, join);
        // keep facing the firebox this end leads into
        if (join && towardFirebox(level, neighborPos, direction)) {
            state = state.setValue(FACING, direction);
        }
        return state;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Runs only on the server, and only when the previous block was not this same block, so
        // this class's own state writes do not trigger it again.
        if (level.isClientSide || oldState.is(this)) return;
        Direction.Axis axis = state.getValue(FACING).getAxis();

        // Settling through updateShape lets a barrel set by any path, not just item placement,
        // pick up its joins and firebox facing. The reference comparison works because Minecraft
        // shares block state instances, and flag 3 notifies neighbours and clients only when
        // something changed.
        BlockState settled = state;
        for (Direction end : new Direction[]{positiveOf(axis), positiveOf(axis).getOpposite()}) {
            BlockPos neighborPos = pos.relative(end);
            settled = updateShape(settled, end, level.getBlockState(neighborPos), level, pos, neighborPos);
        }
        if (settled != state) level.setBlock(pos, settled, 3);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BoilerBarrelBlockEntity(BoilerBlocks.BOILER_BARREL_BE.get(), pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // Big barrels use the registered helper and small barrels use the line helper; an item the
        // helper rejects falls back to normal block interaction.
        IPlacementHelper helper = big
                ? PlacementHelpers.get(BIG_HELPER_ID)
                : BoilerLinePlacement.get();
        if (!helper.matchesItem(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The cast depends on the helper's item match; the big helper's predicate only accepts a
        // BlockItem of a big barrel.
        return helper.getOffset(player, level, state, pos, hit)
                .placeInWorld(level, (net.minecraft.world.item.BlockItem) stack.getItem(), player, hand, hit);
    }


    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Direction.Axis axis = state.getValue(FACING).getAxis();
        Direction clicked = context.getClickedFace();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();

        // clicking an end face toggles the smoke stack on that end
        if (clicked.getAxis() == axis) {
            // Only the server writes the state (flag 2 sends it to clients); sidedSuccess reports
            // success on the client and consume on the server.
            if (!level.isClientSide()) {
                BooleanProperty smoke = smokeEndFor(axis, clicked);
                level.setBlock(pos, state.cycle(smoke), 2);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // a side click toggles the seam at the nearer end; without a partner
        // there the click passes
        Direction end = aimedEnd(state, context);
        // A side click with no barrel partner or backing firebox on the aimed end passes.
        if (!hasPartner(level, pos, end)) return InteractionResult.PASS;
        if (!level.isClientSide()) toggleEnd(level, pos, end);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
        
    /**
     * The axis is read from the world state at pos, not from this block, so pos must hold a block
     * with FACING. Ends off that axis always return false.
     */
    public boolean hasPartner(LevelAccessor level, BlockPos pos, Direction end) {
        Direction.Axis axis = level.getBlockState(pos).getValue(FACING).getAxis();
        return end.getAxis() == axis
                && sameFamily(level, pos.relative(end), axis, end);
    }

    // Whether the seam toward `toNeighbor` is joined; directions off the
    // barrel's axis never are.
    public static boolean joinsToward(BlockState state, Direction toNeighbor) {
        Direction.Axis axis = state.getValue(FACING).getAxis();
        return toNeighbor.getAxis() == axis && state.getValue(connectedFor(axis, toNeighbor));
    }

    // Flips the seam toward `end` from this side.
    public void toggleEnd(Level level, BlockPos pos, Direction end) {
        BlockState state = level.getBlockState(pos);
        Direction.Axis axis = state.getValue(FACING).getAxis();
        toggleSeam(level, pos, pos.relative(end), axis, end,
                !state.getValue(connectedFor(axis, end)));
    }

    /**
     * Picks the end by the sign of the click offset from the block centre along the axis: on an
     * X-axis barrel a click 0.2 east of centre gives EAST, and a click exactly at centre counts as
     * positive.
     */
    private Direction aimedEnd(BlockState state, UseOnContext context) {
        Direction.Axis axis = state.getValue(FACING).getAxis();
        Vec3 rel = context.getClickLocation().subtract(Vec3.atCenterOf(context.getClickedPos()));
        double comp = axis.choose(rel.x, rel.y, rel.z);
        Direction p = positiveOf(axis);
        return comp >= 0 ? p : p.getOpposite();
    }

    // `pos`/`end` are this side; `neighborPos` is the block across the seam. The
    // wrenched flag is the delta between the requested state and auto-detection
    // (xor), so restoring a seam back to auto clears it.
    private void toggleSeam(Level level, BlockPos pos, BlockPos neighborPos,
                            Direction.Axis axis, Direction end, boolean connect) {
        // Example: auto true and connect false give wrenched true; updateShape later computes auto
        // XOR wrenched, which is connect again, so the requested seam survives neighbour updates.
        boolean wrenched = connect != autoJoins(level, neighborPos, axis, end);

        BlockState here = level.getBlockState(pos);
        BlockState there = level.getBlockState(neighborPos);
        Direction back = end.getOpposite();

        level.setBlock(pos, here.setValue(connectedFor(axis, end), connect)
                .setValue(wrenchedFor(axis, end), wrenched), 2);
        // A firebox across the seam keeps its state; only a barrel gets the same join and override
        // on its back end.
        if (!(there.getBlock() instanceof BoilerBarrelBlock)) return;
        level.setBlock(neighborPos, there.setValue(connectedFor(axis, back), connect)
                .setValue(wrenchedFor(axis, back), wrenched), 2);
    }
}
