/*
 * Runs at the head of isForcedRed, so an active hold short-circuits the method before any of its
 * own checks, while no hold lets it run normally.
 */
package com.rallarel.loconautics.mixin.create.signal;

import com.rallarel.loconautics.common.railway.SignalOverrides;
import com.simibubi.create.content.trains.signal.SignalBoundary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** SignalOverrides가 이 경계의 해당 방향을 붙잡고 있으면 신호를 강제 적색으로 보고한다. */
@Mixin(value = SignalBoundary.class, remap = false)
public abstract class SignalBoundaryHoldMixin {

    @Inject(method = "isForcedRed(Z)Z", at = @At("HEAD"), cancellable = true)
    private void loconautics$computerHold(boolean primary, CallbackInfoReturnable<Boolean> cir) {
        // The boundary id selects the boundary and the primary flag picks which side of it is
        // checked.
        if (SignalOverrides.held(((SignalBoundary) (Object) this).getId(), primary)) cir.setReturnValue(true);
    }
}
