/*
 * Forwards every lock list that reaches PhysicsStaffClientHandler.setLocks on to
 * BogeyWheelAnimator.setStaffLocks, keeping the same dimension key and list.
 */
package com.rallarel.loconautics.mixin.client.physicsstaff;

import com.rallarel.loconautics.trainphysics.visual.BogeyWheelAnimator;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mirrors the physics staff's lock list into {@link BogeyWheelAnimator} as it passes through
 * {@link PhysicsStaffClientHandler#setLocks}.
 */
@Mixin(value = PhysicsStaffClientHandler.class, remap = false)
public abstract class PhysicsStaffLockMixin {

    /**
     * Because it is injected at RETURN, BogeyWheelAnimator receives the locks only after the
     * handler's own setLocks body has finished. A setLocks call that throws never reaches this
     * hook.
     */
    @Inject(method = "setLocks", at = @At("RETURN"))
    private void loconautics$mirrorStaffLocks(final ResourceKey<Level> dimension, final List<UUID> locks,
                                              final CallbackInfo ci) {

        BogeyWheelAnimator.setStaffLocks(dimension, locks);

    }

}
