package com.rallarel.loconautics.mixin.create.train;

import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.simibubi.create.content.trains.entity.Carriage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carriages of shadow trains report their configured bogey spacing as the
 * anchor distance instead of the one Create measures.
 */
@Mixin(value = Carriage.class, remap = false)
public abstract class ShadowCarriageStressMixin {
    @Inject(method = "getAnchorDiff", at = @At("HEAD"), cancellable = true)
    private void loconautics$ghostCarKeepsItsShape(CallbackInfoReturnable<Double> cir) {
        // The double cast is needed because the mixin class is not itself a Carriage; at runtime
        // this is the carriage.
        Carriage carriage = (Carriage) (Object) this;
        // For shadow carriages, the current anchor positions never enter the result. Carriages
        // without a train keep Create's measurement.
        if (carriage.train != null && CreateTrainShadow.isShadow(carriage.train))
            cir.setReturnValue((double) carriage.bogeySpacing);
    }
}
