package com.rallarel.loconautics.mixin.sable.mergingglue;

import com.rallarel.loconautics.trainphysics.spawn.ArticulationLinks;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket;

import foundry.veil.api.network.handler.ServerPacketContext;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Refuses to place merging glue between two sub-levels that are joined by a hinge.
 *
 * <p>The sub-levels are the ones containing the blocks the glue faces on each side; the hinge is
 * looked up in {@link ArticulationLinks}.
 */
@Mixin(value = PlaceMergingGluePacket.class, remap = false)
public abstract class PlaceMergingGlueHingeMixin {

    /**
     * Runs before the packet is handled; cancelling drops the placement entirely.
     */
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void loconautics$refuseHingedGlue(ServerPacketContext ctx, CallbackInfo ci) {
        if (!(ctx.level() instanceof ServerLevel level))
            return;
        PlaceMergingGluePacket packet = (PlaceMergingGluePacket) (Object) this;
        // Each side uses the block the glue faces, not the block the glue sits on.
        SubLevel parent = Sable.HELPER.getContaining(
                level, packet.parentPos().relative(packet.parentFacing()));
        SubLevel child = Sable.HELPER.getContaining(
                level, packet.childPos().relative(packet.childFacing()));
        // If either side is in the plain world there is no hinge to look up, so the glue is
        // placed.
        if (parent != null && child != null
                && ArticulationLinks.hinged(level, parent.getUniqueId(), child.getUniqueId()))
            ci.cancel();
    }
}
