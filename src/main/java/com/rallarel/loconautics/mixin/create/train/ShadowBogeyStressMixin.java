/*
 * Intercepts CarriageBogey.getStress at its start and returns 0.0 for a bogey whose carriage
 * belongs to a shadow train; all other bogeys keep Create's calculation.
 */
package com.rallarel.loconautics.mixin.create.train;

import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.Train;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Bogeys of shadow trains report no stress. */
@Mixin(value = CarriageBogey.class, remap = false)
public abstract class ShadowBogeyStressMixin {
    @Inject(method = "getStress", at = @At("HEAD"), cancellable = true)
    private void loconautics$ghostBogeyKeepsItsShape(CallbackInfoReturnable<Double> cir) {
        // The (Object) cast lets the mixin treat itself as the target CarriageBogey so it can
        // reach the carriage and its train.
        Train train = ((CarriageBogey) (Object) this).carriage.train;
        // A null train skips the shadow check and falls through to the original method.
        if (train != null && CreateTrainShadow.isShadow(train))
            cir.setReturnValue(0.0);
    }
}
