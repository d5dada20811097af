package com.rallarel.loconautics.mixin.client.contraption;

import com.rallarel.loconautics.compat.create.patch.RollerAnimator;
import com.rallarel.loconautics.compat.create.patch.RollerWheelRender;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;
import com.simibubi.create.content.contraptions.actors.roller.RollerRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Each frame, before the roller renders, step the roller animator and let
 * {@link RollerWheelRender} draw the roller instead; when it does, the vanilla draw is cancelled.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(value = RollerRenderer.class, remap = false)
public abstract class RollerRendererMixin {

    /**
     * Injected at HEAD so the custom render can run, and cancel, before any of vanilla's roller
     * drawing happens.
     */
    @Inject(method = "renderSafe", at = @At("HEAD"), cancellable = true)
    private void loconautics$frameRollerAnimator(RollerBlockEntity be, float partialTicks,
                                                PoseStack ms, MultiBufferSource buffer,
                                                int light, int overlay, CallbackInfo ci) {
        // The animator is stepped before the render check, so it advances every frame whether or
        // not the custom render takes over.
        RollerAnimator.frame(be);
        if (RollerWheelRender.render(be, partialTicks, ms, buffer, light, overlay)) {
            ci.cancel();  // the custom render took over: skip vanilla's draw
        }
    }
}
