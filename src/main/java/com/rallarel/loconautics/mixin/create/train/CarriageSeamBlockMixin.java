package com.rallarel.loconautics.mixin.create.train;

import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.simibubi.create.content.trains.entity.Carriage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the span of each {@code Carriage.travel} call for {@link RailSeams},
 * so seam handling knows a Create train step is in progress.
 */
@Mixin(value = Carriage.class, remap = false)
public abstract class CarriageSeamBlockMixin {
    /**
     * Begin and end must pair. The end marker runs at every normal return of travel, but an
     * exception thrown inside travel skips it.
     */
    @Inject(method = "travel", at = @At("HEAD"))
    private void loconautics$beginTravel(CallbackInfoReturnable<Double> cir) {
        RailSeams.beginCreateTrainTravel();
    }

    /**
     * Runs at every return point of travel, so each early return also closes the span.
     */
    @Inject(method = "travel", at = @At("RETURN"))
    private void loconautics$endTravel(CallbackInfoReturnable<Double> cir) {
        RailSeams.endCreateTrainTravel();
    }
}
