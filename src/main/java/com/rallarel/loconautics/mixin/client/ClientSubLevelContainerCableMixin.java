/*
 * After each client sub-level container tick, passes that container's interpolation tick pointer
 * to ClientStrands.tickAll, so the client strands advance in step with the container.
 */
package com.rallarel.loconautics.mixin.client;

import com.rallarel.loconautics.common.strand.ClientStrands;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ticks all client strands with the container's interpolation tick pointer after each
 * sub-level container tick.
 */
@Mixin(value = ClientSubLevelContainer.class, remap = false)
public abstract class ClientSubLevelContainerCableMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void loconautics$tickCableInterpolation(CallbackInfo ci) {
        // Casting this to the target type reaches getInterpolation, which the mixin class itself
        // does not declare.
        ClientStrands.tickAll(((ClientSubLevelContainer) (Object) this).getInterpolation().getTickPointer());
    }
}
