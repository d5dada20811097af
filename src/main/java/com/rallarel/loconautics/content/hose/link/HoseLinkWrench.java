/*
 * Handles right-clicks on blocks, but only server-side, only for a player who is not sneaking and
 * holds a steel cable wrench, and only on a cable holder that accepts fluid links and is not a
 * hose connector. The work itself is delegated to HoseLinks. If a fluid strand is removed or the
 * block is broken, the click is consumed. If only non-fluid strands remain, the click is left
 * alone.
 */
package com.rallarel.loconautics.content.hose.link;

import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableWrench;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A steel cable wrench used on a fluid-link holder other than a hose connector
 * detaches its newest fluid link; with no strands left on it, the block breaks.
 */
@EventBusSubscriber(modid = "loconautics")
public final class HoseLinkWrench {
    private HoseLinkWrench() {}

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || event.getEntity().isShiftKeyDown()
                || !SteelCableWrench.isWrench(event.getItemStack())) {
            return;
        }
        var be = level.getBlockEntity(event.getPos());
        if (be instanceof HoseConnectorBlockEntity
                || !(be instanceof SteelCableHolder holder) || !holder.acceptsFluidLinks()) {
            return;
        }
        // A non-server player entity becomes null, and detachNewest accepts null.
        ServerPlayer player = event.getEntity() instanceof ServerPlayer sp ? sp : null;
        // A true result means the last fluid strand in stored order was detached, so control falls
        // through to the cancellation below.
        if (HoseLinks.detachNewest(level, be, player)) {
        } else if (HoseLinks.hasAnyStrand(be)) {
            // The block still holds non-fluid strands, so it is kept and the click is left for
            // other handlers.
            return;
        } else {
            // Nothing is attached at all, so the block is broken; drops happen only outside
            // creative mode.
            level.destroyBlock(event.getPos(), !event.getEntity().isCreative());
        }
        // Cancelling with SUCCESS keeps the block's and the item's own right-click use from also
        // running.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
