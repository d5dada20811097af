/*
 * Handles right-clicks with block items whose block is slantable. onUse first screens the held
 * block, then lets stackOn extend an already slanted smokestack column. Failing that, it reads the
 * boiler host's length axis, uses leanAt to work out which upper edge was clicked, and cancels the
 * event on both client and server. Only the server then calls place, which puts the block one up
 * and one toward the lean from the host. Each method is static and works only from the event and
 * the level, so no state is kept between clicks.
 */
package com.rallarel.loconautics.content.boiler.slant;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.content.boiler.barrel.BarrelPipeConnector;
import com.rallarel.loconautics.content.smokestack.SmokestackBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Places slantable blocks leaning off the upper edge of a boiler body, and extends slanted
 * smokestack columns.
 */
public final class SlantPlacement {

    /**
     * A held block's default state must be in this tag and also have the SLANT property before
     * onUse does anything.
     */
    public static final TagKey<Block> SLANTABLE =
        TagKey.create(Registries.BLOCK, LoconauticsConstants.id("slantable"));

    /** A click must be at least this far from the block's center both sideways and upward to slant. */
    private static final double SLANT_FROM = 0.43;

    private SlantPlacement() {}

    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof BlockItem item)) {
            return;
        }
        BlockState probe = item.getBlock().defaultBlockState();
        // The SLANT check matters because both placement paths later call
        // setValue(SlantSide.SLANT, ...), which fails on a state without that property.
        if (!probe.is(SLANTABLE) || !probe.hasProperty(SlantSide.SLANT)) {
            return;
        }

        Level level = event.getLevel();
        BlockHitResult hit = event.getHitVec();
        BlockPos host = hit.getBlockPos();

        // Extending a slanted column takes priority over slanting.
        if (stackOn(event, level, item, host)) {
            return;
        }

        Direction.Axis length = hostAxis(level.getBlockState(host));
        if (length == null) {
            return;
        }
        // Subtracting the host's corner turns the hit into block-local coordinates in 0..1, which
        // is what leanAt measures against.
        Direction lean = leanAt(length, hit.getLocation().subtract(Vec3.atLowerCornerOf(host)));
        if (lean == null) {
            return;
        }

        // Cancel on both sides.
        event.setCanceled(true);
        // Cancelling on the client too stops vanilla placement from also running there;
        // sidedSuccess reports success on the client and consume on the server.
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        if (level.isClientSide) {
            return;
        }

        place(level, event.getEntity(), event.getHand(), stack, item, host, lean);
    }

    /**
     * Clicking a slanted smokestack with a smokestack adds a block to the top of its column,
     * up to the smokestack's maximum height.
     */
    private static boolean stackOn(PlayerInteractEvent.RightClickBlock event, Level level,
                                   BlockItem item, BlockPos clicked) {
        BlockState state = level.getBlockState(clicked);
        if (!(item.getBlock() instanceof SmokestackBlock) || !(state.getBlock() instanceof SmokestackBlock)
                || !state.getValue(SlantSide.SLANT).isSlanted()) {
            return false;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        if (level.isClientSide) {
            return true;
        }

        // Walk to the column's top end, counting its height in both directions.
        SlantSide side = state.getValue(SlantSide.SLANT);
        Direction lean = side.lean();
        // height starts at 1 for the clicked block and grows by one for each same-slant smokestack
        // found above and below it. For example, clicking the middle of a three-block column adds
        // one going up and one going down, giving 3, and the new block goes above the top only if
        // 3 < maxHeight.
        BlockPos top = clicked;
        int height = 1;
        while (inColumn(level, SmokestackBlock.stepUp(top, lean), side)) {
            top = SmokestackBlock.stepUp(top, lean);
            height++;
        }
        for (BlockPos below = SmokestackBlock.stepDown(clicked, lean); inColumn(level, below, side); below = SmokestackBlock.stepDown(below, lean)) {
            height++;
        }

        BlockPos at = SmokestackBlock.stepUp(top, lean);
        if (height < SmokestackBlock.maxHeight() && level.getBlockState(at).canBeReplaced()
                && event.getEntity().mayUseItemAt(at, Direction.UP, event.getItemStack())) {
            BlockState next = item.getBlock().defaultBlockState().setValue(SlantSide.SLANT, side);
            level.setBlock(at, next, Block.UPDATE_ALL);
            item.getBlock().setPlacedBy(level, at, next, event.getEntity(), event.getItemStack());
            level.playSound(null, at, next.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1, 0.8f);
            if (!event.getEntity().getAbilities().instabuild) {
                event.getItemStack().shrink(1);
            }
        }
        // Returns true even when nothing was placed, so onUse stops here and never tries to slant
        // a smokestack onto another smokestack.
        return true;
    }

    /** Whether the block at pos is a smokestack with the same slant. */
    private static boolean inColumn(Level level, BlockPos pos, SlantSide side) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof SmokestackBlock && state.getValue(SlantSide.SLANT) == side;
    }

    /**
     * The horizontal axis a boiler host runs along, or null when the state isn't a host or its
     * axis is vertical.
     */
    @Nullable
    public static Direction.Axis hostAxis(BlockState state) {
        if (!BoilerAttach.isHost(state)) {
            return null;
        }
        // A firebox takes its axis from its horizontal facing, while other hosts ask bodyAxis,
        // which may return null; both null and vertical axes are rejected below.
        Direction.Axis axis = state.is(BoilerTags.BOILER_FIREBOX)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis()
            : BarrelPipeConnector.bodyAxis(state);
        return axis != null && axis != Direction.Axis.Y ? axis : null;
    }

    /** Which upper edge of the body's cross-section was clicked, or null when the click isn't near one. */
    @Nullable
    private static Direction leanAt(Direction.Axis length, Vec3 local) {
        Direction.Axis across = length == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        // The click must sit near an upper edge: the sideways offset must be at least SLANT_FROM
        // on either side, and the height above the middle must be at least SLANT_FROM. For a body
        // along X, a hit at (0.5, 0.95, 0.97) gives out 0.47 and high 0.45, so the lean is SOUTH.
        // A hit at z 0.7 gives out 0.2 and returns null, and lower edges never qualify.
        double out = across.choose(local.x, local.y, local.z) - 0.5;
        double high = local.y - 0.5;
        if (Math.abs(out) < SLANT_FROM || high < SLANT_FROM) {
            return null;
        }
        return Direction.fromAxisAndDirection(across,
            out > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
    }

    private static void place(Level level, Player player, InteractionHand hand, ItemStack stack,
                              BlockItem item, BlockPos host, Direction lean) {
        // The target cell is one up and one toward the lean, the same offset SlantFrame uses.
        BlockPos at = host.relative(lean).above();
        if (!player.mayUseItemAt(at, Direction.UP, stack)) {
            return;
        }
        if (!level.getBlockState(at).canBeReplaced()) {
            return;
        }
        // A made-up hit on the host's top face makes getStateForPlacement choose the state the
        // block would get if it were placed upright on the host.
        BlockHitResult onTop = new BlockHitResult(Vec3.atCenterOf(host.above()), Direction.UP, host, false);
        BlockState part = item.getBlock().getStateForPlacement(new BlockPlaceContext(player, hand, stack, onTop));
        if (part == null) {
            return;
        }

        part = part.setValue(SlantSide.SLANT, SlantSide.of(lean));
        // Any boolean property named "raised" is forced to true on the slanted block.
        for (Property<?> property : part.getProperties()) {
            if (property instanceof BooleanProperty flag && flag.getName().equals("raised")) {
                part = part.setValue(flag, true);
            }
        }

        level.setBlock(at, part, Block.UPDATE_ALL);
        item.getBlock().setPlacedBy(level, at, part, player, stack);
        // Passing a null player sends the sound to everyone nearby, including the placer.
        level.playSound(null, at, part.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1, 0.8f);
        // Only players without instabuild use up an item.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }
}
