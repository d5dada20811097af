/*
 * Wraps the createEntity call made inside Carriage.manageEntities. For a carriage whose train
 * CreateTrainShadow reports as a shadow, the call is dropped. Every other carriage passes through
 * to the original call with the same arguments.
 */
package com.rallarel.loconautics.mixin.create.train;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Carriages of shadow trains never spawn {@code CarriageContraptionEntity}s.
 */
@Mixin(value = Carriage.class, remap = false)
public abstract class CarriageShadowEntityMixin {
    @Shadow
    public Train train;

    @WrapOperation(
            method = "manageEntities",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/trains/entity/Carriage$DimensionalCarriageEntity;"
                            + "createEntity(Lnet/minecraft/world/level/Level;Z)V"))
    private void loconautics$shadowHasNoEntity(Carriage.DimensionalCarriageEntity dimensional, Level level,
            boolean loadPassengers, Operation<Void> original) {
        // Returning without calling original skips creating the entity, while manageEntities
        // carries on with its remaining steps.
        if (CreateTrainShadow.isShadow(train))
            return;
        // Forwards the dimensional carriage, level and passenger flag exactly as received.
        original.call(dimensional, level, loadPassengers);
    }
}
