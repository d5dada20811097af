/*
 * Stops a Create harvester that is not part of a contraption from visiting new positions while the
 * train's controls have switched it off.
 */
package com.rallarel.loconautics.mixin.create.contraption;

import com.rallarel.loconautics.trainphysics.actors.TrainActorControls;
import com.simibubi.create.content.contraptions.actors.harvester.HarvesterMovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HarvesterMovementBehaviour.class, remap = false)
public abstract class HarvesterControlsDisableMixin {
    /**
     * A harvester without a contraption skips its work while switched off by the train's controls.
     */
    @Inject(method = "visitNewPosition", at = @At("HEAD"), cancellable = true, remap = false)
    private void loconautics$skipWhenSwitchedOff(MovementContext context, BlockPos pos, CallbackInfo ci) {
        // Acts only when the context exists, has no contraption and has a world. Every other case
        // keeps Create's normal behaviour.
        if (context == null || context.contraption != null || context.world == null) return;
        // The switch state is looked up by the harvester's local position and block state.
        // Cancelling at the head skips the whole visit.
        if (TrainActorControls.isDisabled(context.world, context.localPos, context.state)) ci.cancel();
    }
}
