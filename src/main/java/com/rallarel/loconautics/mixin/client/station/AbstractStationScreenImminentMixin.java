/*
 * Replaces the result of AbstractStationScreen.getImminent with null whenever the train's id is
 * registered in SableTrainClientRegistry, so the screen acts as if no train were imminent. Other
 * trains, and a null result, pass through unchanged.
 */
package com.rallarel.loconautics.mixin.client.station;

import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.AbstractStationScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Hides the imminent train on the station screen when it is a known Sable train.
@Mixin(value = AbstractStationScreen.class, remap = false)
public abstract class AbstractStationScreenImminentMixin {

	/**
	 * Must be cancellable for setReturnValue to override the result. The null check is needed
	 * because getImminent can itself return null.
	 */
	@Inject(method = "getImminent", at = @At("RETURN"), cancellable = true)
	private void loconautics$hideSableShadow(CallbackInfoReturnable<Train> cir) {
		Train imminent = cir.getReturnValue();
		if (imminent != null && SableTrainClientRegistry.isTrainId(imminent.id))
			cir.setReturnValue(null);
	}
}
