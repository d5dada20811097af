package com.rallarel.loconautics.content.smokestack;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.BoilerShapes;
import com.rallarel.loconautics.content.boiler.slant.SlantShapes;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.rallarel.loconautics.foundation.pick.OversizeShape;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The smokestack — a 10 px-square post that stacks into columns, optionally with a
 * per-block {@link SlantSide slant} so a column climbs as a run of tilted posts. The
 * column's top post emits smoke (see {@link SmokestackBlockEntity}); dyeing any post
 * recolors the whole column.
 */
public class SmokestackBlock extends Block
        implements IWrenchable, EntityBlock, OversizeShape {

    /** The per-column height limit used before the server config is loaded. */
    private static final int DEFAULT_MAX_HEIGHT = 6;

    /** True when another column block sits above and the column continues into it. */
    public static final BooleanProperty STACKED =
        BooleanProperty.create("stacked");

    /** True when the column stands raised on a boiler below. */
    public static final BooleanProperty RAISED =
        BooleanProperty.create("raised");

    /** True when the placer was sneaking, which keeps the post from being raised. */
    public static final BooleanProperty SUNK =
        BooleanProperty.create("sunk");

    /** The capped head shape — column plus overhanging cap. */
    private static final VoxelShape CAPPED_SHAPE = Shapes.or(
        Block.box(3, 0, 3, 13, 9, 13),
        Block.box(1, 9, 1, 15, 16, 15)
    );

    /** The full-height column run. */
    private static final VoxelShape COLUMN_SHAPE = Block.box(3, 0, 3, 13, 16, 13);

    /** {@link #CAPPED_SHAPE} lifted by half a block. */
    private static final VoxelShape CAPPED_RAISED = CAPPED_SHAPE.move(0, 0.5, 0);

    /** {@link #COLUMN_SHAPE} lifted by half a block. */
    private static final VoxelShape COLUMN_RAISED = COLUMN_SHAPE.move(0, 0.5, 0);

    /**
     * Every post starts upright, capped, unstacked and not raised. Placement and neighbour updates
     * then refit STACKED, RAISED and LIFTED, so these are only starting values.
     */
    public SmokestackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(STACKED, false)
            .setValue(RAISED, false)
            .setValue(SlantSide.SLANT, SlantSide.NONE)
            .setValue(SUNK, false)
            .setValue(BoilerAttach.LIFTED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Each property listed here gets its default in the constructor, and fitted reads all of
        // them, so add or remove properties in both places together.
        builder.add(STACKED, RAISED, SUNK, BoilerAttach.LIFTED, SlantSide.SLANT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // An upright post uses one of four fixed shapes, picked by STACKED and RAISED and then
        // lifted when LIFTED is set. A slanted post returns from the tilt branch, so LIFTED never
        // affects its shape.
        boolean column = state.getValue(STACKED);
        VoxelShape body = state.getValue(RAISED)
            ? column ? COLUMN_RAISED : CAPPED_RAISED
            : column ? COLUMN_SHAPE : CAPPED_SHAPE;
        SlantSide side = state.getValue(SlantSide.SLANT);
        if (side.isSlanted()) {
            // A slanted post tilts the raised shape along its lean; a stacked post reaches
            // further than a capped one.
            boolean first = state.getValue(RAISED);
            VoxelShape lean = column ? COLUMN_RAISED : CAPPED_RAISED;
            // Base offset is 0.5 for the post sitting on the boiler and NEXT_BASE for later posts.
            // A capped slanted post reaches 1.0, whatever its position in the run.
            return SlantShapes.tilt(lean, side,
                first ? 0.5 : SlantShapes.NEXT_BASE,
                column ? (first ? SlantShapes.FIRST_REACH : SlantShapes.NEXT_REACH) : 1.0);
        }
        return BoilerShapes.raisedIf(body, state.getValue(BoilerAttach.LIFTED));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // SUNK is fixed here from sneaking and fitted never recomputes it. It only vetoes RAISED
        // on upright posts.
        return fitted(defaultBlockState().setValue(SUNK, context.isSecondaryUseActive()),
            context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction,
                                     BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        // Only vertical neighbours change an upright post's fit. A slanted post's neighbours along
        // its lean are diagonal and never reach here, so onPlace and onRemove refit those
        // explicitly.
        if (direction == Direction.UP || direction == Direction.DOWN) {
            return fitted(state, level, pos);
        }
        return state;
    }

    /** Recompute the {@link #STACKED}, {@link #RAISED} and lifted fit from the column around {@code pos}, under its {@link SlantSide#SLANT}. */
    private static BlockState fitted(BlockState state, BlockGetter level, BlockPos pos) {
        // The upright branch also sets LIFTED from the column bottom, so every post in a run
        // reports the same LIFTED. The slanted branch leaves LIFTED as it was.
        SlantSide side = state.getValue(SlantSide.SLANT);
        if (!side.isSlanted()) {
            BlockPos bottom = columnBottom(level, pos);
            return state
                .setValue(STACKED, joinsAbove(level, pos))
                // Sunk cancels the boiler rise.
                .setValue(RAISED, raisedAt(level, pos) && !state.getValue(SUNK))
                .setValue(BoilerAttach.LIFTED, BoilerAttach.liftedOn(level, bottom, Direction.DOWN));
        }
        // A slanted post joins the next post up along its lean when that one has the same
        // slant, and is raised when a boiler sits one step down along its lean.
        BlockState above = level.getBlockState(stepUp(pos, side.lean()));
        boolean joins = isStack(above) && above.getValue(SlantSide.SLANT) == side;
        return state.setValue(STACKED, joins)
            .setValue(RAISED, BoilerAttach.isHostAt(level, stepDown(pos, side.lean())));
    }

    /** Whether the bottom of the column at {@code pos} stands raised on a boiler below. */
    private static boolean raisedAt(BlockGetter level, BlockPos pos) {
        return BoilerAttach.raisedOn(level, columnBottom(level, pos), Direction.DOWN);
    }

    /** Whether {@code state} is any smokestack block, regardless of slant. */
    private static boolean isStack(BlockState state) {
        return state.getBlock() instanceof SmokestackBlock;
    }

    /** A smokestack post leaning {@code side} — the relation a column is built from. */
    private static boolean inColumn(BlockState state, SlantSide side) {
        return isStack(state) && state.getValue(SlantSide.SLANT) == side;
    }

    /** The {@link SlantSide#SLANT} of the post at {@code pos}, or {@link SlantSide#NONE} when there is none. */
    private static SlantSide sideAt(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Non-smokestack blocks report NONE rather than throwing on the missing property.
        return isStack(state) ? state.getValue(SlantSide.SLANT) : SlantSide.NONE;
    }

    /** The position of the column above {@code pos}, stepping out along {@code lean}; plain up when {@code null}. */
    public static BlockPos stepUp(BlockPos pos, @Nullable Direction lean) {
        // Example: lean EAST from (0, 64, 0) gives (1, 65, 0). stepDown undoes it, so
        // stepDown(stepUp(p, l), l) == p.
        return lean == null ? pos.above() : pos.relative(lean).above();
    }

    /** The position of the column below {@code pos}, stepping in along {@code lean}; plain down when {@code null}. */
    public static BlockPos stepDown(BlockPos pos, @Nullable Direction lean) {
        return lean == null ? pos.below() : pos.relative(lean.getOpposite()).below();
    }

    /**
     * How tall one smokestack column may grow.
     *
     * <p>Reads the server config once it is loaded and falls back to
     * {@value #DEFAULT_MAX_HEIGHT} before that.</p>
     */
    public static int maxHeight() {
        // Before the server config loads, this returns 6.
        return LoconauticsConfig.SERVER_SPEC.isLoaded()
            ? LoconauticsConfig.SMOKESTACK_MAX_HEIGHT.get() : DEFAULT_MAX_HEIGHT;
    }

    /**
     * Whether the block at {@code pos} joins the smokestack above it.
     *
     * <p>The join breaks every {@linkplain #maxHeight() max height} blocks:
     * {@link #heightBelow} counts the blocks beneath, so
     * {@code heightBelow % maxHeight == maxHeight - 1} marks the top of a run.</p>
     */
    private static boolean joinsAbove(BlockGetter level, BlockPos pos) {
        // Example with maxHeight 6: posts with 0 to 4 stacks beneath join upward, the one with 5
        // beneath is capped, and the one with 6 beneath starts a new run (6 % 6 == 0). With
        // maxHeight 1 nothing ever joins.
        return isStack(level.getBlockState(pos.above()))
            && heightBelow(level, pos) % maxHeight() != maxHeight() - 1;
    }

    /** The number of smokestack blocks directly beneath {@code pos}, walking straight down. */
    private static int heightBelow(BlockGetter level, BlockPos pos) {
        int below = 0;
        // The count only stops at the first non-smokestack block straight down. Example:
        // smokestacks at y-1 and y-2 with air at y-3 give 2.
        while (isStack(level.getBlockState(pos.below(below + 1)))) {
            below++;
        }
        return below;
    }

    /** Refit every post of the column above {@code pos} that leans {@code side}. */
    private static void refreshAbove(Level level, BlockPos pos, SlantSide side) {
        // Refitting happens on the server only; clients receive the new states through
        // UPDATE_CLIENTS.
        if (level.isClientSide) {
            return;
        }
        // This also runs for upright columns. A post's STACKED depends on heightBelow, so adding
        // or removing one post can move where every run above it breaks, which single-neighbour
        // updateShape calls cannot cover.
        BlockPos above = stepUp(pos, side.lean());
        BlockState state = level.getBlockState(above);
        // Walk the posts sharing the lean and refit each one that changes.
        while (inColumn(state, side)) {
            BlockState refit = fitted(state, level, above);
            // Block states are shared instances per property combination, so reference inequality
            // means the fit really changed. Unchanged posts are not rewritten.
            if (refit != state) {
                level.setBlock(above, refit, Block.UPDATE_CLIENTS);
            }
            above = stepUp(above, side.lean());
            state = level.getBlockState(above);
        }
    }

    /** Refit the slanted post directly below {@code pos} along its lean, when it leans {@code side}. */
    private static void refreshBelow(Level level, BlockPos pos, SlantSide side) {
        // An upright post below already gets updateShape from its direct vertical neighbour. Only
        // a slanted post below, which sits diagonally, needs this.
        if (level.isClientSide || !side.isSlanted()) {
            return;
        }
        BlockPos at = stepDown(pos, side.lean());
        BlockState state = level.getBlockState(at);
        if (inColumn(state, side)) {
            level.setBlock(at, fitted(state, level, at), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        // Only a real removal re-tests the neighbors; a swap to another smokestack state
        // is not a break.
        if (!isStack(newState)) {
            SlantSide side = state.getValue(SlantSide.SLANT);
            refreshAbove(level, pos, side);
            refreshBelow(level, pos, side);
            // Removing a post can split one column into two. Each half re-settles its power so its
            // own top post carries the signal; refreshColumn ignores positions that hold no
            // smokestack.
            refreshColumn(level, stepDown(pos, side.lean()));
            refreshColumn(level, stepUp(pos, side.lean()));
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SmokestackBlockEntity(pos, state);
    }

    /**
     * Right-click with a dye recolors the whole column; with an item the
     * {@link SmokestackPlacement} helper accepts, it places that item through the helper.
     * Everything else falls through to the default interaction.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        if (stack.getItem() instanceof DyeItem dye) {
            if (!level.isClientSide) {
                // Keeps only the 24 RGB bits, the same form setColor stores.
                int rgb = dye.getDyeColor().getTextureDiffuseColor() & 0xFFFFFF;
                // Only the server recolours; each setColor pushes the new colour to clients.
                forEachInColumn(level, pos, be -> be.setColor(rgb));
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        IPlacementHelper helper = PlacementHelpers.get(SmokestackPlacement.ID);
        if (helper.matchesItem(stack)) {
            // The cast relies on matchesItem accepting only block items.
            return helper.getOffset(player, level, state, pos, hit)
                .placeInWorld(level, (BlockItem) stack.getItem(), player, hand, hit);
        }

        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState,
                           boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // Neighbours are refit first. The colour is then taken from a column neighbour, and the
        // power settle runs last so the new post counts as a possible top.
        refreshAbove(level, pos, state.getValue(SlantSide.SLANT));
        refreshBelow(level, pos, state.getValue(SlantSide.SLANT));
        adoptColumnColor(level, pos);
        // Settle the column's power now that it has a new post.
        refreshColumn(level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   BlockPos fromPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, block, fromPos, movedByPiston);
        // The column settles as a unit whenever any neighbor changes.
        refreshColumn(level, pos);
    }

    /** The bottom post of a smokestack column (slant-aware), walking down along the shared lean. */
    private static BlockPos columnBottom(BlockGetter level, BlockPos pos) {
        SlantSide side = sideAt(level, pos);
        BlockPos at = pos;
        // An upright post walks straight down. The walk stops at the first block that is not a
        // post with the same slant, which also ends it at the world bottom.
        while (inColumn(level.getBlockState(stepDown(at, side.lean())), side)) {
            at = stepDown(at, side.lean());
        }
        return at;
    }

    /** Applies {@code action} to every smokestack block on {@code pos}'s column, bottom to top. */
    private static void forEachInColumn(Level level, BlockPos pos, Consumer<SmokestackBlockEntity> action) {
        // Without this guard, a non-smokestack position would be walked as an upright column
        // starting below it.
        if (!isStack(level.getBlockState(pos))) {
            return;
        }
        SlantSide side = sideAt(level, pos);
        BlockPos at = columnBottom(level, pos);
        // Walk the column stepping out along the shared lean, so a slanted run is covered too.
        while (inColumn(level.getBlockState(at), side)) {
            // Posts without a block entity are skipped, but the walk continues past them.
            if (level.getBlockEntity(at) instanceof SmokestackBlockEntity smokestack) {
                action.accept(smokestack);
            }
            at = stepUp(at, side.lean());
        }
    }

    /** Gives a fresh block the color of its column neighbor below, else above. */
    private static void adoptColumnColor(Level level, BlockPos pos) {
        if (level.isClientSide) {
            return;
        }
        if (!(level.getBlockEntity(pos) instanceof SmokestackBlockEntity self)) {
            return;
        }
        SlantSide side = sideAt(level, pos);
        // The post below is tried first, so a post added on top takes the colour of the column
        // under it. Only the first matching neighbour is used.
        for (BlockPos near : new BlockPos[] { stepDown(pos, side.lean()), stepUp(pos, side.lean()) }) {
            if (inColumn(level.getBlockState(near), side)
                    && level.getBlockEntity(near) instanceof SmokestackBlockEntity smokestack) {
                self.setColor(smokestack.getColor());
                return;
            }
        }
    }

    /**
     * Settles a smokestack column to one power state: the top post carries the strongest
     * redstone signal received anywhere along the column, all others are unpowered.
     *
     * <p>A boiler-driven column is left alone.</p>
     */
    public static void refreshColumn(Level level, BlockPos pos) {
        if (level.isClientSide || !isStack(level.getBlockState(pos))) {
            return;
        }
        SlantSide side = sideAt(level, pos);
        BlockPos bottom = columnBottom(level, pos);

        // A boiler-driven column is powered by the boiler; redstone stands down.
        for (BlockPos at = bottom; inColumn(level.getBlockState(at), side); at = stepUp(at, side.lean())) {
            if (level.getBlockEntity(at) instanceof SmokestackBlockEntity be && be.isBoilerDriven()) {
                return;
            }
        }

        // Example: a three-post column with signal 3 at the bottom and 9 in the middle gives the
        // top 9 and the other two 0. If no post has a block entity, nothing is set.
        int best = 0;
        BlockPos top = bottom;
        List<BlockPos> column = new ArrayList<>();
        for (BlockPos at = bottom; inColumn(level.getBlockState(at), side); at = stepUp(at, side.lean())) {
            if (level.getBlockEntity(at) instanceof SmokestackBlockEntity) {
                best = Math.max(best, level.getBestNeighborSignal(at));
                top = at;
                column.add(at);
            }
        }

        for (BlockPos at : column) {
            if (level.getBlockEntity(at) instanceof SmokestackBlockEntity be) {
                be.setPower(at.equals(top) ? best : 0);
            }
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // One ticker is returned for any type. The instanceof check filters it, and the same
        // lambda serves both sides.
        return (lvl, pos, st, be) -> {
            if (be instanceof SmokestackBlockEntity smokestack) {
                if (lvl.isClientSide) {
                    smokestack.clientTick();
                } else {
                    smokestack.serverTick();
                }
            }
        };
    }

    // Skylight passes straight through the post.
    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
