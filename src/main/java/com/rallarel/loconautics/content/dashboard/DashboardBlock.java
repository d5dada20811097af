package com.rallarel.loconautics.content.dashboard;

import com.rallarel.loconautics.client.connected.ConnectedBlock;
import com.rallarel.loconautics.client.connected.ConnectionBounds;
import com.rallarel.loconautics.common.DyedBlock;
import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelHost;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.foundation.math.TiltedShape;
import com.rallarel.loconautics.foundation.math.VoxelShapes;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A dyed dashboard: a tilted board that holds panel parts. Boards with the same
 * {@link #FACING} join side by side ({@link #JOIN_CW}/{@link #JOIN_CCW}) into runs
 * of at most {@link #MAX_RUN} boards.
 */
public class DashboardBlock extends HorizontalDirectionalBlock implements ConnectedBlock, DyedBlock, IWrenchable, PanelHost, IBE<DashboardBlockEntity> {

    /** Longest run of joined boards. */
    public static final int MAX_RUN = 5;

    /** Joined to the clockwise neighbour. */
    public static final BooleanProperty JOIN_CW = BooleanProperty.create("join_cw");
    /** Joined to the counter-clockwise neighbour. */
    public static final BooleanProperty JOIN_CCW = BooleanProperty.create("join_ccw");

    private static final ConnectionBounds BOUNDS = new ConnectionBounds(MAX_RUN, 1, MAX_RUN);

    /** The board's tilt, in degrees. */
    public static final float BOARD_TILT = -22.5f;
    /** Height of the tilt pivot, in block units. */
    public static final float BOARD_TOP = 14f / 16f;
    /** Board-space depth of the tilt pivot. */
    public static final float BOARD_DEPTH = 1f + 1f / 16f;

    /**
     * Collision is a fixed pair of untilted boxes per facing. Installed parts and the tilt only
     * affect the outline and hit tests.
     */
    private static final Map<Direction, VoxelShape> COLLISION = VoxelShapes.byHorizontalFacing(
            Shapes.or(
                    Block.box(0, 0, 4, 16, 2, 16),    // stand plate
                    Block.box(0, 2, 6, 16, 15, 16)    // tilted rear frame
            )
    );

    /** The untilted part of the stand, used in the outline shape. */
    private static final Map<Direction, VoxelShape> BODY = VoxelShapes.byHorizontalFacing(
            Shapes.or(
                    Block.box(0, 0, 4, 16, 2, 16),    // stand plate
                    Block.box(0, 2, 8, 16, 8, 16)     // rear body
            )
    );

    /** The board itself, in board coordinates. */
    private static final AABB BOARD_BOX = new AABB(0, -3f / 16f, 7f / 16f, 1, 0, 63f / 64f);

    private final DyeColor color;

    public DashboardBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
        registerDefaultState(getStateDefinition().any()
                .setValue(FACING, Direction.NORTH)
                .setValue(JOIN_CW, false)
                .setValue(JOIN_CCW, false));
    }

    @Override
    public DyeColor getColor() {
        return color;
    }

    @Override
    public BlockState paintedState(BlockState current, DyeColor newColor) {
        // Copies the facing and both join flags so a repainted board stays in its run.
        return DashboardBlocks.DASHBOARDS.get(newColor).get().defaultBlockState()
                .setValue(FACING, current.getValue(FACING))
                .setValue(JOIN_CW, current.getValue(JOIN_CW))
                .setValue(JOIN_CCW, current.getValue(JOIN_CCW));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block with this block's own dye.
        return simpleCodec(p -> new DashboardBlock(p, color));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, JOIN_CW, JOIN_CCW);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = ShiftPlacement.facing(context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();

        // Each neighbour counts only if it faces the same way and its end toward the new board is
        // not already joined elsewhere. The value is that run's full length, or 0.
        int ccw = freeEndLength(level, pos.relative(facing.getCounterClockWise()), facing, JOIN_CW);
        int cw = freeEndLength(level, pos.relative(facing.getClockWise()), facing, JOIN_CCW);
        // Join a neighbouring run only while the combined run stays within MAX_RUN;
        // the counter-clockwise side is joined first.
        boolean toCcw = ccw > 0 && ccw < MAX_RUN;
        // Example with MAX_RUN 5: ccw 3 and cw 2 joins only the ccw side, because 3 + 1 + 2 = 6.
        // With ccw 5 that run is already full, so the cw side is checked as 1 + cw alone.
        boolean toCw = cw > 0 && (toCcw ? ccw + 1 : 1) + cw <= MAX_RUN;
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(JOIN_CCW, toCcw)
                .setValue(JOIN_CW, toCw);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);

        // The board and every installed part, as boxes in tilted board space.
        List<AABB> tilted = new ArrayList<>();
        // Must stay at index 0. outline() skips the first box because the board's edges come from
        // the side profile instead.
        tilted.add(BOARD_BOX);
        PanelBlockEntity panel = PanelHost.panelAt(level, pos);
        if (panel != null) {
            for (PanelSlot slot : panel.slots()) {
                PanelPart part = panel.getPart(slot);
                if (part != null) tilted.add(part.type().localBox(slot.modelX, slot.modelZ));
            }
        }

        return TiltedShape.of(BODY.get(facing), tilted,
                point -> boardToBlock(facing, point),
                point -> blockToBoard(facing, point),
                outline(facing, tilted));
    }

    /**
     * Outline edges: the side profile of stand and board swept across the block's
     * width, plus the twelve edges of every part's tilted box.
     */
    private static List<Vec3[]> outline(Direction facing, List<AABB> tilted) {
        // Points go in order around a closed loop, and the last one links back to the first
        // through the modulo below. Depth counts from the front face toward the back, so 0.25 is a
        // quarter block back.
        Vec3[] profile = {
                profilePoint(facing, 0, 0.25), profilePoint(facing, 0.125, 0.25),
                profilePoint(facing, 0.125, 0.5),
                boardPoint(facing, BOARD_BOX.minY, BOARD_BOX.minZ), boardPoint(facing, BOARD_BOX.maxY, BOARD_BOX.minZ),
                boardPoint(facing, BOARD_BOX.maxY, BOARD_BOX.maxZ), boardPoint(facing, BOARD_BOX.minY, BOARD_BOX.maxZ),
                profilePoint(facing, 0, 1),
        };

        List<Vec3[]> edges = new ArrayList<>();
        // one block across the board's width
        Vec3 across = new Vec3(facing.getClockWise().getStepX(), 0, facing.getClockWise().getStepZ());
        // Each profile point gives three edges: the profile edge on the near side, the same edge
        // one block across, and the crosswise edge joining the two sides.
        for (int i = 0; i < profile.length; i++) {
            Vec3 a = profile[i];
            Vec3 b = profile[(i + 1) % profile.length];
            edges.add(new Vec3[]{a, b});
            edges.add(new Vec3[]{a.add(across), b.add(across)});
            edges.add(new Vec3[]{a, a.add(across)});
        }

        // Starts at 1 so the board box is not drawn a second time.
        for (int part = 1; part < tilted.size(); part++) {
            Vec3[] corner = boxCorners(facing, tilted.get(part));
            // Corner index bits pick max X (1), Y (2) and Z (4). Each rib joins two corners that
            // differ in exactly one bit, which gives the box's 12 edges.
            int[][] ribs = {{0,1},{0,2},{1,3},{2,3}, {4,5},{4,6},{5,7},{6,7}, {0,4},{1,5},{2,6},{3,7}};
            for (int[] rib : ribs) edges.add(new Vec3[]{corner[rib[0]], corner[rib[1]]});
        }
        return edges;
    }

    /** A point of the untilted side profile, at a height and depth, on the block's edge. */
    private static Vec3 profilePoint(Direction facing, double height, double depth) {
        // The point sits where the clockwise coordinate is 0, so adding one block clockwise
        // reaches the far side.
        double[] at = new double[3];
        at[1] = height;
        place(at, facing.getOpposite(), depth);
        place(at, facing.getClockWise(), 0);
        return new Vec3(at[0], at[1], at[2]);
    }

    /** A point of the board's side profile, in block space. */
    private static Vec3 boardPoint(Direction facing, double y, double z) {
        return boardToBlock(facing, new Vec3(0, y, z));
    }

    /** Tilts a board-space point about the pivot into block space. */
    private static Vec3 boardToBlock(Direction facing, Vec3 board) {
        // Rotates about the pivot at height BOARD_TOP on the back face, where board depth
        // BOARD_DEPTH lands. Example: board (y 0, z 7/16) gives toward -0.625. With sin -0.383 and
        // cos 0.924 it lands at a height of about 0.636 and a depth of about 0.423.
        double sin = Math.sin(Math.toRadians(BOARD_TILT));
        double cos = Math.cos(Math.toRadians(BOARD_TILT));
        double toward = board.z - BOARD_DEPTH;
        double modelY = BOARD_TOP + board.y * cos - toward * sin;
        double modelZ = 1 + board.y * sin + toward * cos;

        Direction free = facing.getClockWise();
        double[] at = new double[3];
        at[1] = modelY;
        place(at, free, board.x);
        place(at, facing.getOpposite(), modelZ);
        return new Vec3(at[0], at[1], at[2]);
    }

    /** The inverse of {@link #boardToBlock}. */
    private static Vec3 blockToBoard(Direction facing, Vec3 local) {
        double modelX = modelCoord(local, facing.getClockWise());
        double modelZ = modelCoord(local, facing.getOpposite());
        // Negating the tilt undoes the rotation in boardToBlock. The two must stay exact inverses,
        // because hit points are mapped back through this to test part boxes.
        double sin = Math.sin(Math.toRadians(-BOARD_TILT));
        double cos = Math.cos(Math.toRadians(-BOARD_TILT));
        double height = local.y - BOARD_TOP;
        double depth = modelZ - 1;
        return new Vec3(modelX, height * cos - depth * sin, height * sin + depth * cos + BOARD_DEPTH);
    }

    /**
     * Writes depth as a distance travelled in direction toward across the cell: stored as is
     * toward a positive axis, as 1 - depth toward a negative one. Only horizontal directions are
     * passed here.
     */
    private static void place(double[] at, Direction toward, double depth) {
        int axis = toward.getAxis() == Direction.Axis.X ? 0 : 2;
        at[axis] = toward.getAxisDirection() == Direction.AxisDirection.POSITIVE ? depth : 1 - depth;
    }

    private static Vec3[] boxCorners(Direction facing, AABB box) {
        Vec3[] corners = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = boardToBlock(facing, new Vec3(
                    (i & 1) == 0 ? box.minX : box.maxX,
                    (i & 2) == 0 ? box.minY : box.maxY,
                    (i & 4) == 0 ? box.minZ : box.maxZ));
        }
        return corners;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLISION.get(state.getValue(FACING));
    }

    // region Connections

    @Override
    public ConnectionBounds connectionBounds() {
        return BOUNDS;
    }

    @Override
    public BlockPos groupAnchor(BlockGetter level, BlockState state, BlockPos pos) {
        return runAnchor(level, state, pos);
    }

    @Override
    public boolean connectsTo(BlockGetter level, BlockState state, BlockPos anchor, BlockPos neighbourPos) {
        BlockState neighbour = level.getBlockState(neighbourPos);
        if (!neighbour.is(this) || neighbour.getValue(FACING) != state.getValue(FACING)) return false;
        // Two touching runs that are not joined have different anchors, so they stay separate
        // groups.
        return anchor.equals(runAnchor(level, neighbour, neighbourPos));
    }

    /**
     * Walks counter-clockwise along joined boards, at most {@link #MAX_RUN} steps,
     * to the first board of the run.
     */
    private BlockPos runAnchor(BlockGetter level, BlockState state, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        Direction direction = facing.getCounterClockWise();
        BlockPos.MutableBlockPos cursor = pos.mutable();
        BlockState current = state;

        // Capped at MAX_RUN steps, so the walk never goes further than a run may be long.
        for (int steps = 0; steps < MAX_RUN && current.getValue(JOIN_CCW); steps++) {
            BlockPos next = cursor.relative(direction);
            BlockState neighbour = level.getBlockState(next);
            // A join counts only when both boards flag it. A one-sided flag ends the run here.
            if (!matches(neighbour, facing) || !neighbour.getValue(JOIN_CW)) break;
            cursor.set(next);
            current = neighbour;
        }
        return cursor.immutable();
    }

    /** This run's length, counted from its anchor and capped at {@link #MAX_RUN}. */
    private int runLength(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos next = runAnchor(level, state, pos);
        BlockState current = level.getBlockState(next);
        int length = 1;
        // Stops at MAX_RUN or at the first board whose flags disagree.
        while (length < MAX_RUN && current.getValue(JOIN_CW)) {
            next = next.relative(facing.getClockWise());
            current = level.getBlockState(next);
            if (!matches(current, facing) || !current.getValue(JOIN_CCW)) break;
            length++;
        }
        return length;
    }

    /** The length of the run at {@code pos} if its end facing us is still free to join, otherwise 0. */
    private int freeEndLength(BlockGetter level, BlockPos pos, Direction facing, BooleanProperty towardUs) {
        BlockState state = level.getBlockState(pos);
        // towardUs is the neighbour's flag pointing back at the new position. If it is already
        // set, that end is taken.
        if (!matches(state, facing) || state.getValue(towardUs)) return 0;
        return runLength(level, pos, state);
    }

    /** A different facing is a different orientation - it isn't part of this run no matter where. */
    private boolean matches(BlockState state, Direction facing) {
        return state.is(this) && state.getValue(FACING) == facing;
    }

    // endregion

    // region Interaction

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        ItemInteractionResult result = paint(held, state, level, pos, player);
        // Handlers are tried in order, and the first one that does not pass wins: painting, then
        // configuring, then labelling the targeted part.
        if (result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return result;
        result = configureTargetedPart(held, state, level, pos, player, hit);
        if (result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return result;
        result = labelTargetedPart(held, state, level, pos, player, hit);
        if (result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return result;
        return super.useItemOn(held, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useTargetedPart(state, level, pos, player, hit);
    }

    @Override
    public PanelSlot targetedSlot(BlockPos pos, BlockState state, Vec3 hit) {
        Vec3 local = hit.subtract(Vec3.atLowerCornerOf(pos));
        // Only the two top slots are ever chosen here, split at half the width along the clockwise
        // direction.
        return modelCoord(local, state.getValue(FACING).getClockWise()) < 0.5 ? PanelSlot.TOP_RIGHT : PanelSlot.TOP_LEFT;
    }

    /** Along one mapped axis, from whichever end of the cell that axis counts in. */
    private static double modelCoord(Vec3 local, Direction direction) {
        double value = direction.getAxis() == Direction.Axis.X ? local.x : local.z;
        // The inverse of place(): it measures the coordinate while travelling in the given
        // direction.
        return direction.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? 1 - value : value;
    }

    /** The installed part whose tilted box contains the hit point, if any. */
    @Nullable
    private static PanelSlot aimedPart(BlockState state, BlockPos pos, PanelBlockEntity panel, Vec3 hit) {
        // Hit tests run in board space so part boxes can be checked untilted.
        Vec3 board = blockToBoard(state.getValue(FACING), hit.subtract(Vec3.atLowerCornerOf(pos)));
        for (PanelSlot slot : panel.slots()) {
            PanelPart part = panel.getPart(slot);
            if (part == null) continue;
            // small tolerance for rounding in the tilt
            if (part.type().localBox(slot.modelX, slot.modelZ).inflate(1f / 512f).contains(board)) return slot;
        }
        return null;
    }

    @Override
    public boolean removedWhenEmpty() {
        return false;   // the board stays when its last part is removed
    }

    @Override
    public boolean supportsCenteredPart() {
        return false;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        PanelBlockEntity panel = PanelHost.panelAt(level, pos);
        if (panel != null && target instanceof BlockHitResult blockHit) {
            PanelSlot slot = aimedPart(state, pos, panel, blockHit.getLocation());
            ItemStack stack = slot == null ? ItemStack.EMPTY : panel.stackForSlot(slot);
            if (!stack.isEmpty()) {
                // Shift keeps the stored stack; otherwise a plain item of the same kind.
                return player != null && player.isShiftKeyDown() ? stack : new ItemStack(stack.getItem());
            }
        }
        return super.getCloneItemStack(state, target, level, pos, player);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean dropBlock, FluidState fluid) {
        PanelBlockEntity panel = PanelHost.panelAt(level, pos);
        // With no parts this is an ordinary break.
        if (panel == null || panel.partCount() == 0) {
            return super.onDestroyedByPlayer(state, level, pos, player, dropBlock, fluid);
        }

        // Breaking while aiming at a part removes just that part; otherwise every
        // part drops along with the board.
        PanelSlot targeted = player.pick(10, 0.0f, false) instanceof BlockHitResult hit && hit.getBlockPos().equals(pos)
                ? aimedPart(state, pos, panel, hit.getLocation())
                : null;

        if (targeted == null) {
            dropAllParts(level, pos, panel, player);
            return super.onDestroyedByPlayer(state, level, pos, player, dropBlock, fluid);
        }

        // Only the server changes the panel. The client still returns false, so the block is not
        // removed locally.
        if (!level.isClientSide) {
            ItemStack removed = panel.stackForSlot(targeted);
            panel.removePart(targeted);
            // Creative players get nothing dropped, here and in dropAllParts.
            if (!player.isCreative()) Block.popResource(level, pos, removed);
        }
        return false;   // keep the block: only the aimed part is removed
    }

    private static void dropAllParts(Level level, BlockPos pos, PanelBlockEntity panel, Player player) {
        if (level.isClientSide) return;
        for (PanelSlot slot : panel.slots()) {
            // Each stack is read before its part is removed, so the drop is the installed item.
            if (!panel.hasPart(slot)) continue;
            ItemStack removed = panel.stackForSlot(slot);
            panel.removePart(slot);
            if (!player.isCreative()) Block.popResource(level, pos, removed);
        }
    }

    // endregion

    // region Wrench

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // With parts installed the wrench takes the targeted part instead of the board.
        PanelBlockEntity panel = PanelHost.panelAt(context.getLevel(), context.getClickedPos());
        // With no panel or no parts, the wrench takes the board as usual.
        if (panel == null || panel.partCount() == 0) {
            return IWrenchable.super.onSneakWrenched(state, context);
        }
        return takeTargetedPartWithWrench(state, context);
    }

    // endregion

    // region Loot

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> parts = PanelHost.partDrops(params);
        // A null value means there are no part drops, so only the board drops.
        if (parts == null) return super.getDrops(state, params);
        List<ItemStack> drops = new ArrayList<>(super.getDrops(state, params));
        drops.addAll(parts);
        return drops;
    }

    // endregion

    // region Tilt joins

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Parts are released only when the board becomes a non-dashboard block. Repainting swaps
        // to another DashboardBlock and keeps them.
        if (!state.is(newState.getBlock()) && !(newState.getBlock() instanceof DashboardBlock)) {
            PanelBlockEntity panel = PanelHost.panelAt(level, pos);
            if (panel != null) panel.releaseParts();    // before the block entity goes
        }
        // A removed board must not leave its neighbours flagged as joined to it.
        if (!level.isClientSide && !(newState.getBlock() instanceof DashboardBlock)) {
            // Repainting skips this, because paintedState copies the join flags and the neighbours
            // stay joined.
            setNeighborJoin(level, pos, state, false);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);

        // A hole can end a run or split it in two.
        refreshRun(level, state, pos);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!level.isClientSide) {
            // Marks each neighbour chosen in getStateForPlacement as joined back, so both sides of
            // every join agree.
            setNeighborJoin(level, pos, state, true);
        }
        refreshRun(level, state, pos);
    }

    /** Sets the matching join flag on each neighbour this board is joined to. */
    private void setNeighborJoin(Level level, BlockPos pos, BlockState state, boolean joined) {
        Direction facing = state.getValue(FACING);
        if (state.getValue(JOIN_CCW)) {
            setJoin(level, pos.relative(facing.getCounterClockWise()), facing, JOIN_CW, joined);
        }
        if (state.getValue(JOIN_CW)) {
            setJoin(level, pos.relative(facing.getClockWise()), facing, JOIN_CCW, joined);
        }
    }

    private void setJoin(Level level, BlockPos neighbour, Direction facing, BooleanProperty field, boolean joined) {
        BlockState state = level.getBlockState(neighbour);
        // Skips boards of another facing and boards that already hold the wanted value, avoiding a
        // needless setBlock.
        if (!matches(state, facing) || state.getValue(field) == joined) return;
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(neighbour, state.setValue(field, joined), 3);
    }

    /**
     * Client only: re-renders the boards within {@link #MAX_RUN} blocks to each
     * side so their connected models update.
     */
    private void refreshRun(Level level, BlockState state, BlockPos pos) {
        if (!level.isClientSide) return;
        Direction facing = state.getValue(FACING);
        // Covers 11 positions, offsets -5 to 5, so the farthest board of any run through this
        // position is redrawn.
        for (int offset = -MAX_RUN; offset <= MAX_RUN; offset++) {
            BlockPos at = pos.relative(facing.getClockWise(), offset);
            BlockState atState = level.getBlockState(at);
            if (matches(atState, facing)) level.sendBlockUpdated(at, atState, atState, 8);
        }
    }

    // endregion

    @Override
    public Class<DashboardBlockEntity> getBlockEntityClass() {
        return DashboardBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DashboardBlockEntity> getBlockEntityType() {
        return DashboardBlocks.DASHBOARD_BE.get();
    }
}
