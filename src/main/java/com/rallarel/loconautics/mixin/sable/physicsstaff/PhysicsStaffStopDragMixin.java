/*
 * Intercepts the physics staff action packet on the server so a stop-drag request from a player
 * who no longer holds the staff is handled here. The drag ends through the handler's own
 * stopDragging, and the original packet handling is skipped.
 */
package com.rallarel.loconautics.mixin.sable.physicsstaff;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffAction;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket;

import foundry.veil.api.network.handler.PacketContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PhysicsStaffActionPacket.class, remap = false)
public abstract class PhysicsStaffStopDragMixin {
	@Shadow
	@Final
	protected PhysicsStaffAction action;

	/**
	 * Runs before the packet's own handling and may cancel it.
	 */
	@Inject(method = "handle", at = @At("HEAD"), cancellable = true)
	private void loconautics$stopDragWithoutKick(PacketContext context, CallbackInfo ci) {
		if (this.action != PhysicsStaffAction.STOP_DRAG) return;
		Player player = context.player();
		// A missing player, or one still holding the staff, falls through to the original handler.
		if (player == null || PhysicsStaffItem.isHolding(player)) return;

		if (context.level() instanceof ServerLevel level) {
			PhysicsStaffServerHandler.get(level).stopDragging(player.getUUID());
		}
		// The cancel happens even when the level is not a ServerLevel, so the original handling
		// never runs for this case.
		ci.cancel();
	}
}
