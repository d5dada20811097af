/*
 * Hooks the return of TravellingPoint.steer, so every track selector it builds passes through
 * PointOverrides.wrap before a caller receives it.
 */
package com.rallarel.loconautics.mixin.create.track;

import com.rallarel.loconautics.common.railway.PointOverrides;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** steer가 돌려주는 트랙 선택기를 PointOverrides로 감싼다. */
@Mixin(value = TravellingPoint.class, remap = false)
public abstract class TravellingPointPointsMixin {

    @Inject(
        method = "steer(Lcom/simibubi/create/content/trains/entity/TravellingPoint$SteerDirection;Lnet/minecraft/world/phys/Vec3;)Lcom/simibubi/create/content/trains/entity/TravellingPoint$ITrackSelector;",
        at = @At("RETURN"), cancellable = true)
    private void loconautics$points(TravellingPoint.SteerDirection direction, Vec3 upNormal, CallbackInfoReturnable<TravellingPoint.ITrackSelector> cir) {
        // The selector steer produced is handed to wrap on every call, so any choice about when to
        // change routing is made inside PointOverrides.
        cir.setReturnValue(PointOverrides.wrap(cir.getReturnValue()));
    }
}
