/*
 * Hooks Create's sequenced assembly recipe so that its advance method notifies TrainAdvancements
 * just before it calls rollResult to pick the finished item.
 */
package com.rallarel.loconautics.mixin.create.recipe;

import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SequencedAssemblyRecipe.class, remap = false)
public abstract class SequencedAssemblyFinishMixin {

    /**
     * Injected right before the rollResult call inside advance. require = 0 means a missing match
     * does not fail loading; the hook then never fires.
     */
    @Inject(method = "advance", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/processing/sequenced/SequencedAssemblyRecipe;rollResult(Lnet/minecraft/util/RandomSource;)Lnet/minecraft/world/item/ItemStack;"), remap = false, require = 0)
    private void loconautics$finished(CallbackInfoReturnable<?> cir) {
        TrainAdvancements.sequencedAssemblyFinished();
    }
}
