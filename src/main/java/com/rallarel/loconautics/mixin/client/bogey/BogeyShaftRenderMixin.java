/*
 * Runs at the tail of Create's bogey renderSafe and draws the bogey's shaft with the same pose
 * stack, buffers and light. When BogeyRenderPoseMixin cancels renderSafe at its head, this tail is
 * never reached, so that mixin draws the shaft itself.
 */
package com.rallarel.loconautics.mixin.client.bogey;

import com.rallarel.loconautics.client.BogeyShaftDraw;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the bogey's shaft through {@link BogeyShaftDraw} after Create's bogey renderer.
 */
@Mixin(value = BogeyBlockEntityRenderer.class, remap = false)
public abstract class BogeyShaftRenderMixin {

    @Inject(method = "renderSafe", at = @At("TAIL"))
    private void loconautics$drawShaft(AbstractBogeyBlockEntity be, float partialTicks,
                                       PoseStack ms, MultiBufferSource buffer, int light,
                                       int overlay, CallbackInfo ci) {
        BogeyShaftDraw.draw(be, ms, buffer, light);
    }
}
