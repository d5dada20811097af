/*
 * Three values that BlazeBurnerRenderer.renderSafe reads are routed through ConductorHats: the
 * TRAIN_HAT model, the heat level from the block, and the block entity's hat flag. Each handler
 * gets the original value plus the renderSafe arguments, but uses only the block entity. There is
 * no shared state, so the three can run in any order.
 */
package com.rallarel.loconautics.mixin.client.conductor;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.rallarel.loconautics.client.ConductorHats;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The vanilla (non-Flywheel) {@code BlazeBurnerRenderer} path: hat model, heat level
 * and hat state, the same three behaviours as {@link BlazeVisualConductorHatMixin}.
 */
@Mixin(value = BlazeBurnerRenderer.class, remap = false)
public class BlazeConductorHatMixin {

    /**
     * Only reads of the TRAIN_HAT field in renderSafe are matched, so other partial models pass
     * through untouched.
     */
    @ModifyExpressionValue(
            method = "renderSafe",
            at = @At(value = "FIELD", target = "Lcom/simibubi/create/AllPartialModels;TRAIN_HAT:Ldev/engine_room/flywheel/lib/model/baked/PartialModel;"))
    private PartialModel loconautics$conductorsHat(PartialModel original, BlazeBurnerBlockEntity be,
                                                   float partialTicks, PoseStack ms, MultiBufferSource bufferSource, int light, int overlay) {
        // The original model is handed on to hatFor along with the block entity.
        return ConductorHats.hatFor(be, original);
    }

    @ModifyExpressionValue(
            method = "renderSafe",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlockEntity;getHeatLevelFromBlock()Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlock$HeatLevel;"))
    private BlazeBurnerBlock.HeatLevel loconautics$awakeWithSchedule(BlazeBurnerBlock.HeatLevel original,
                                                                     BlazeBurnerBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource bufferSource, int light, int overlay) {
        // For example, a hatted burner whose block reports a level below FADING renders as FADING.
        // One at FADING or above keeps its own level, and a burner without a hat is never changed.
        return ConductorHats.wearsHat(be) && !original.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING)
                ? BlazeBurnerBlock.HeatLevel.FADING : original;
    }

    @ModifyExpressionValue(
            method = "renderSafe",
            at = @At(value = "FIELD", target = "Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlockEntity;hat:Z"))
    private boolean loconautics$drivingHat(boolean original, BlazeBurnerBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource bufferSource, int light, int overlay) {
        // Every read of the hat field in renderSafe sees hatOverride's answer in place of the
        // stored flag.
        return ConductorHats.hatOverride(be, original);
    }
}
