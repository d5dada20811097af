/*
 * Lets dedicated cogwheel items be placed onto a turntable bearing through Create's placement
 * helpers. register() builds and registers a small-cog and a large-cog helper, and both accept
 * only TurntableBearingBlock states. The right-click handler picks a helper by cog size and asks
 * it for a placement offset. If the offset succeeds, the handler places the cog and cancels the
 * event so normal interaction doesn't also run.
 */
package com.rallarel.loconautics.content.turntablebearing;

import com.simibubi.create.content.kinetics.simpleRelays.CogwheelBlockItem;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;

import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "loconautics")
public final class TurntableCogPlacement {

    private static IPlacementHelper smallHelper;
    private static IPlacementHelper largeHelper;

    private TurntableCogPlacement() {
    }

    public static void register() {
        smallHelper = new TurntableSmallCogHelper();
        largeHelper = new TurntableLargeCogHelper();
        PlacementHelpers.register(smallHelper);
        PlacementHelpers.register(largeHelper);
    }

    private static boolean isTurntable(BlockState state) {
        return state.getBlock() instanceof TurntableBearingBlock;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();

        // The helpers are null until register() runs, and clicks before then are ignored.
        if (smallHelper == null)
            return;
        // Sneaking skips the helper and leaves the normal right-click handling in place.
        if (player.isShiftKeyDown())
            return;
        if (!(stack.getItem() instanceof CogwheelBlockItem item))
            return;

        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);

        if (!isTurntable(state))
            return;
        // Only dedicated cog items go to a helper; other CogwheelBlockItem stacks fall through to
        // normal handling.
        if (!ICogWheel.isDedicatedCogItem(stack))
            return;

        IPlacementHelper helper = ICogWheel.isLargeCogItem(stack) ? largeHelper : smallHelper;
        BlockHitResult ray = event.getHitVec();
        PlacementOffset offset = helper.getOffset(player, level, state, pos, ray);
        if (!offset.isSuccessful())
            return;

        // The result reported for the event is the placement's own result, and canceling stops the
        // block's normal use handling.
        event.setCancellationResult(
                offset.placeInWorld(level, item, player, event.getHand(), ray).result());
        event.setCanceled(true);
    }

    /**
     * Inherits Create's integrated small-cog placement logic and only narrows which states it
     * applies to.
     */
    private static final class TurntableSmallCogHelper extends CogwheelBlockItem.IntegratedSmallCogHelper {

        @Override
        public Predicate<BlockState> getStatePredicate() {
            return TurntableCogPlacement::isTurntable;
        }
    }

    private static final class TurntableLargeCogHelper extends CogwheelBlockItem.IntegratedLargeCogHelper {

        @Override
        public Predicate<BlockState> getStatePredicate() {
            return TurntableCogPlacement::isTurntable;
        }
    }
}
