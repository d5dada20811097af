/*
 * Extends a straight run of fireboxes and small barrels when a player sneak-right-clicks one of
 * them while holding one. The event handler filters the click, asks getOffset for a target cell,
 * places the held item there and cancels the event only when placement succeeds. getOffset scans
 * both ways along the clicked block's axis, counts the run already there and picks the first
 * replaceable cell past it, within a range taken from Create's placement-assist config. align then
 * copies the clicked block's facing and raised flag onto the new state.
 */
package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlock;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlock;
import com.simibubi.create.content.equipment.extendoGrip.ExtendoGripItem;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Sneak-placing a barrel or firebox onto another one extends the run along
 * its axis. A firebox is never added to a vertical run.
 */
@EventBusSubscriber(modid = "loconautics")
public final class BoilerLinePlacement implements IPlacementHelper {
    /**
     * Static fields initialise in textual order, so INSTANCE must stay above ID; otherwise
     * register would receive null.
     */
    private static final BoilerLinePlacement INSTANCE = new BoilerLinePlacement();
    private static final int ID = PlacementHelpers.register(INSTANCE);

    private BoilerLinePlacement() {
    }

    /**
     * Looks the helper up by the ID it was registered under when the class loaded, which is
     * INSTANCE.
     */
    public static IPlacementHelper get() {
        return PlacementHelpers.get(ID);
    }

    /**
     * A barrel with big set is excluded, so big barrels neither start nor extend a run.
     */
    private static boolean isLinePart(Block block) {
        return block instanceof FireboxBlock
            || (block instanceof BoilerBarrelBlock barrel && !barrel.big);
    }

    /**
     * Fireboxes keep their facing in HORIZONTAL_FACING, so their axis is X or Z; barrels use
     * DirectionalBlock.FACING, so theirs can also be Y.
     */
    private static Direction.Axis axisOf(BlockState state) {
        if (state.getBlock() instanceof FireboxBlock)
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
        return state.getValue(DirectionalBlock.FACING).getAxis();
    }

    /**
     * A line part on another axis fails this test and ends a run being counted.
     */
    private static boolean onAxis(BlockState state, Direction.Axis axis) {
        return isLinePart(state.getBlock()) && axisOf(state) == axis;
    }

    /**
     * Main hand is checked before off hand, and the first line part found wins; returns null when
     * neither hand holds one.
     */
    private static Block heldBlock(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem()instanceof BlockItem item && isLinePart(item.getBlock()))
                return item.getBlock();
        }
        return null;
    }

    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> stack.getItem()instanceof BlockItem item && isLinePart(item.getBlock());
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> isLinePart(state.getBlock());
    }

    /**
     * Returns without touching the event unless the player sneaks, holds a line-part block item
     * and clicks a line-part block. A failed offset also returns early, so normal use goes ahead.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (!player.isShiftKeyDown() || !(stack.getItem()instanceof BlockItem item)
            || !isLinePart(item.getBlock()))
            return;
        Level level = event.getLevel();
        BlockState state = level.getBlockState(event.getPos());
        if (!isLinePart(state.getBlock()))
            return;
        BlockHitResult ray = event.getHitVec();
        PlacementOffset offset = INSTANCE.getOffset(player, level, state, event.getPos(), ray);
        if (!offset.isSuccessful())
            return;
        event.setCancellationResult(offset.placeInWorld(level, item, player, event.getHand(), ray).result());
        event.setCanceled(true);
    }

    @Override
    public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
        Direction.Axis axis = axisOf(state);
        // With no player, held stays null and the vertical-firebox check is skipped.
        Block held = player == null ? null : heldBlock(player);
        // a firebox is never added to a vertical run
        if (held instanceof FireboxBlock && axis == Direction.Axis.Y)
            return PlacementOffset.fail();

        // Example: a configured range of 10 becomes 14 while the extendo grip modifier is on the
        // player's reach attribute.
        int range = AllConfigs.server().equipment.placementAssistRange.get();
        if (player != null) {
            AttributeInstance reach = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
            if (reach != null && reach.hasModifier(ExtendoGripItem.singleRangeAttributeModifier.id()))
                range += 4;
        }

        // Only the two directions on the clicked block's axis are tried, the one nearer the hit
        // point first.
        for (Direction dir : IPlacementHelper.orderedByDistance(pos, ray.getLocation(),
            candidate -> candidate.getAxis() == axis)) {
            int count = 0;
            BlockPos check = pos.relative(dir);
            while (onAxis(level.getBlockState(check), axis)) {
                count++;
                check = check.relative(dir);
            }
            // A run already as long as the range blocks this direction, and the other direction is
            // tried.
            if (count >= range)
                continue;
            // Example: clicked at 0 with line parts at 1 and 2 gives count 2 and target 3; if
            // target 3 can't be replaced, the other direction is tried, then the helper fails.
            BlockPos target = pos.relative(dir, count + 1);
            if (level.getBlockState(target).canBeReplaced())
                return PlacementOffset.success(target, placed -> align(placed, state));
        }
        return PlacementOffset.fail();
    }

    /**
     * Facing comes from the clicked block rather than from the player, so the new segment lines up
     * with the run it extends.
     */
    private static BlockState align(BlockState placed, BlockState source) {
        Direction facing = source.getBlock()instanceof FireboxBlock
            ? source.getValue(BlockStateProperties.HORIZONTAL_FACING)
            : source.getValue(DirectionalBlock.FACING);
        // raised if either the placed block or the source is raised
        placed = placed.setValue(BoilerAttach.RAISED,
            placed.getValue(BoilerAttach.RAISED) || source.getValue(BoilerAttach.RAISED));
        if (placed.getBlock() instanceof FireboxBlock)
            return placed.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        // a new barrel segment starts with both smoke flags cleared
        return placed.setValue(DirectionalBlock.FACING, facing)
            .setValue(BoilerBarrelBlock.SMOKE_POS, false)
            .setValue(BoilerBarrelBlock.SMOKE_NEG, false);
    }
}
