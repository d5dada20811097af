package com.rallarel.loconautics.trainphysics.portal;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Makes the portal twins interactive — a player using or breaking a twin acts on
 * its master source block instead. The event on the twin is cancelled and the
 * interaction is re-run against the master through {@code player.gameMode}.
 * Seats are refused outright.
 */
@EventBusSubscriber(modid = "loconautics")
public final class PortalTwinInteraction {
    /** Re-entrancy guard: re-firing the interaction on the master must not hit this handler again. */
    private static boolean forwarding;

    private PortalTwinInteraction() {}

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // The forwarding guard stops the re-fired use on the master from being treated as a twin
        // use again. Client-side events are ignored.
        if (forwarding || !(event.getLevel() instanceof ServerLevel twinLevel)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PortalTwins.MasterBlock master = PortalTwins.masterBlock(twinLevel, event.getPos());
        if (master == null) return; // not our twin

        // Always consume the event on a twin; seats fail instead of being forwarded.
        event.setCanceled(true);
        // The master's block is checked, not the twin's.
        if (((Object) master.level().getBlockState(master.pos()).getBlock()) instanceof SeatBlock) {
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // Re-aim the hit at the master, keeping the same offset within the block.
        BlockHitResult hit = event.getHitVec();
        // The whole-block offset from twin to master keeps the hit point at the same place within
        // the block. For example, twin (10,64,10) and master (110,70,-5) give an offset of
        // (100,6,-15).
        Vec3 offset = Vec3.atLowerCornerOf(master.pos().subtract(event.getPos()));
        BlockHitResult masterHit = new BlockHitResult(
                hit.getLocation().add(offset), hit.getDirection(), master.pos(), hit.isInside());

        // Set before useItemOn because that path raises RightClickBlock again for the master
        // position. The finally block resets the flag even if the use throws.
        forwarding = true;
        try {
            // The outcome of the forwarded use becomes the result of the cancelled twin event.
            event.setCancellationResult(player.gameMode.useItemOn(
                    player, master.level(), player.getItemInHand(event.getHand()), event.getHand(), masterHit));
        } finally {
            forwarding = false;
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // The same guard also covers the BreakEvent that breakAllowed posts for the master.
        if (forwarding || !(event.getLevel() instanceof ServerLevel twinLevel)) return;
        PortalTwins.MasterBlock master = PortalTwins.masterBlock(twinLevel, event.getPos());
        if (master == null) return;

        // The twin's break is always consumed. Creative destroys the master outright; survival
        // drops the master's loot and contents at the twin spot, then destroys the master.
        event.setCanceled(true);
        // The event is cancelled before this check, so a twin break by a non-server player is
        // blocked without acting on the master.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ServerLevel masterLevel = master.level();
        BlockPos masterPos = master.pos();
        BlockState masterState = masterLevel.getBlockState(masterPos);
        // An air master has nothing to break or drop.
        if (masterState.isAir()) return;

        // Lets other BreakEvent listeners veto the break at the master position, as if it were
        // broken there directly.
        if (!breakAllowed(masterLevel, masterPos, masterState, player)) {
            return;
        }

        if (player.isCreative()) {
            // Passing false means no drops, so creative mode yields nothing.
            masterLevel.destroyBlock(masterPos, false, player);
            return;
        }

        // Capture the held item and the live BE before anything is destroyed.
        ItemStack tool = player.getMainHandItem();
        // The block entity is read before anything is removed, because getDrops uses it for its
        // loot.
        BlockEntity masterBE = masterLevel.getBlockEntity(masterPos);
        // Contents are spilled before the harvest check, so they come out even when the block
        // itself drops nothing.
        popContentsAtPlayerSide(masterLevel, masterPos, twinLevel, event.getPos());
        if (masterState.canHarvestBlock(masterLevel, masterPos, player)) {
            for (ItemStack drop : Block.getDrops(masterState, masterLevel, masterPos, masterBE, player, tool)) {
                Block.popResource(twinLevel, event.getPos(), drop);
            }
        }
        // Tool use is applied against the master's state and position before the block is removed.
        tool.mineBlock(masterLevel, masterState, masterPos, player);
        // Passing false means no drops here, because the loot was already popped at the twin.
        masterLevel.destroyBlock(masterPos, false, player);
    }

    /**
     * Ask whether the player may break the master block by posting a {@link BlockEvent.BreakEvent} for
     * it and reading the cancellation. The {@link #forwarding} guard is set across the post so our
     * own handlers don't re-enter.
     */
    private static boolean breakAllowed(ServerLevel masterLevel, BlockPos masterPos, BlockState state, ServerPlayer player) {
        // The guard keeps onBreak from handling this synthetic master event.
        forwarding = true;
        try {
            // post returns the event. A cancelled event means the break is denied.
            return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(masterLevel, masterPos, state, player)).isCanceled();
        } finally {
            forwarding = false;
        }
    }

    /** Spill an item-storage master's contents out at the twin spot before it is removed. */
    private static void popContentsAtPlayerSide(ServerLevel masterLevel, BlockPos masterPos,
                                                ServerLevel twinLevel, BlockPos twinPos) {
        // A null side queries the item capability without a face.
        IItemHandler handler = masterLevel.getCapability(Capabilities.ItemHandler.BLOCK, masterPos, null);
        if (handler == null) return;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            // This is a real (non-simulated) extraction and may return less than requested. Only
            // what actually came out is dropped.
            ItemStack extracted = handler.extractItem(slot, stack.getCount(), false);
            if (!extracted.isEmpty()) Block.popResource(twinLevel, twinPos, extracted);
        }
    }
}
