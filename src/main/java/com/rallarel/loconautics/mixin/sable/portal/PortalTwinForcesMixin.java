/*
 * Stops a server sub-level marked as a portal twin from receiving physics forces. Both the
 * per-tick block-force step and the queued-force step are cancelled at their head whenever
 * PortalTwins reports this sub-level's UUID as a twin. Sub-levels that are not twins run both
 * steps unchanged.
 */
package com.rallarel.loconautics.mixin.sable.portal;

import com.rallarel.loconautics.trainphysics.portal.PortalTwins;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerSubLevel.class, remap = false)
public abstract class PortalTwinForcesMixin {

	/**
	 * Cancelling here skips all of prePhysicsTick for the twin, not only its force contributions.
	 */
	@Inject(method = "prePhysicsTick", at = @At("HEAD"), cancellable = true)
	private void loconautics$twinSkipsBlockForces(SubLevelPhysicsSystem physicsSystem,
												  RigidBodyHandle handle, double timeStep, CallbackInfo ci) {
		if (PortalTwins.isTwin(((ServerSubLevel) (Object) this).getUniqueId())) {
			ci.cancel();
		}
	}

	/**
	 * Forces queued for a twin are not applied by this step.
	 */
	@Inject(method = "applyQueuedForces", at = @At("HEAD"), cancellable = true)
	private void loconautics$twinSkipsQueuedForces(SubLevelPhysicsSystem physicsSystem,
												   RigidBodyHandle handle, double timeStep, CallbackInfo ci) {
		if (PortalTwins.isTwin(((ServerSubLevel) (Object) this).getUniqueId())) {
			ci.cancel();
		}
	}
}
