package com.rallarel.loconautics.mixin.client.grab;

import com.rallarel.loconautics.content.grab.GrabHandRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Apply the Grab carry pose in first person. Injected at the head of
 * {@code renderPlayerArm}, which draws one arm at a time.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class GrabHandPoseMixin {

    /**
     * HEAD: the pose is applied to poseStack before vanilla transforms and draws the arm, so the
     * arm is drawn with it.
     */
    @Inject(
            method = "renderPlayerArm",
            at = @At("HEAD")
    )
    private void loconautics$reachForGrab(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                          float equippedProgress, float swingProgress, HumanoidArm side, CallbackInfo ci) {
        // Called once per arm drawn. side tells the renderer which arm the pose is for.
        GrabHandRenderer.apply(poseStack, side, equippedProgress);
    }
}
