/*
 * Short-circuits Navigation.control for shadow trains by returning the selector that
 * CreateTrainShadow.ghostSelector builds for the given head point. For all other trains the method
 * runs as Create wrote it.
 */
package com.rallarel.loconautics.mixin.create.train;

import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.simibubi.create.content.trains.entity.Navigation;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shadow trains take their track selector from {@code CreateTrainShadow}
 * instead of Create's navigation.
 */
@Mixin(value = Navigation.class, remap = false)
public abstract class NavigationShadowMixin {
    /**
     * Binds to the navigation's own train field; this is the value handed to both isShadow and
     * ghostSelector.
     */
    @Shadow
    public Train train;

    /**
     * Injecting at HEAD with cancellable set lets setReturnValue end the method before Create
     * computes a selector.
     */
    @Inject(method = "control", at = @At("HEAD"), cancellable = true)
    private void loconautics$ghostRoute(TravellingPoint head, CallbackInfoReturnable<TravellingPoint.ITrackSelector> cir) {
        // When isShadow is false no return value is set, so Create's original body runs.
        if (CreateTrainShadow.isShadow(train))
            cir.setReturnValue(CreateTrainShadow.ghostSelector(train, head));
    }
}
