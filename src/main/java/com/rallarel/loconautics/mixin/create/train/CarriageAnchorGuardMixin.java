/*
 * Cancels Create's per-dimension carriage alignment at its very start whenever the dimensional
 * carriage has no position anchor, so the rest of alignEntity only ever runs once an anchor
 * exists.
 */
package com.rallarel.loconautics.mixin.create.train;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips {@code DimensionalCarriageEntity.alignEntity} while its position
 * anchor is still unset.
 */
@Mixin(targets = "com.simibubi.create.content.trains.entity.Carriage$DimensionalCarriageEntity", remap = false)
public abstract class CarriageAnchorGuardMixin {
    @Shadow
    public Vec3 positionAnchor;

    @Inject(method = "alignEntity",
            at = @At("HEAD"), cancellable = true)
    private void loconautics$skipWithoutAnchor(CarriageContraptionEntity entity, CallbackInfo ci) {
        // A null anchor ends the call before any original code runs; any other value lets the
        // method proceed unchanged.
        if (positionAnchor == null)
            ci.cancel();
    }
}
