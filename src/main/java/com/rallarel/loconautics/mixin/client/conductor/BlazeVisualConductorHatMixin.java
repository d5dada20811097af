package com.rallarel.loconautics.mixin.client.conductor;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.rallarel.loconautics.client.ConductorHats;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The Flywheel twin of {@link BlazeConductorHatMixin}: hat model, heat level and hat
 * state in {@code BlazeBurnerVisual.animate}, plus keeping the visual updating while
 * the conductor's hat is worn or has just changed.
 */
@Mixin(value = BlazeBurnerVisual.class, remap = false)
public abstract class BlazeVisualConductorHatMixin extends AbstractBlockEntityVisual<BlazeBurnerBlockEntity> {

    /** Whether the blaze wore the conductor's hat on the previous frame. */
    @Unique private boolean loconautics$lastHat;

    /**
     * Needed so this class can extend AbstractBlockEntityVisual.
     */
    @SuppressWarnings("unused")
    protected BlazeVisualConductorHatMixin(VisualizationContext ctx, BlazeBurnerBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
    }

    /** Treats the visual as visible while the hat is worn or has just changed. */
    @ModifyExpressionValue(
            method = "beginFrame",
            at = @At(value = "INVOKE", target = "isVisible(Lorg/joml/FrustumIntersection;)Z"))
    private boolean loconautics$forceHatVisible(boolean original) {
        boolean hat = ConductorHats.wearsHat(blockEntity);
        // Relies on lastHat not yet being updated this frame; only loconautics$forceHatFrame
        // writes it.
        return original || hat || hat != loconautics$lastHat;
    }

    /** Skips the distance limit while the hat is worn or has just changed, and records the hat state. */
    @ModifyExpressionValue(
            method = "beginFrame",
            at = @At(value = "INVOKE", target = "doDistanceLimitThisFrame(Ldev/engine_room/flywheel/api/visual/DynamicVisual$Context;)Z"))
    private boolean loconautics$forceHatFrame(boolean original) {
        boolean hat = ConductorHats.wearsHat(blockEntity);
        boolean changed = hat != loconautics$lastHat;
        // Recorded after comparing, so taking the hat off still earns one more frame without the
        // distance limit to show the removal.
        loconautics$lastHat = hat;
        // The distance limit applies only when no hat is worn and nothing changed.
        return !hat && !changed && original;
    }

    /** The hat model swap. */
    @ModifyExpressionValue(
            method = "animate",
            at = @At(value = "FIELD", target = "Lcom/simibubi/create/AllPartialModels;TRAIN_HAT:Ldev/engine_room/flywheel/lib/model/baked/PartialModel;"))
    private PartialModel loconautics$conductorsHat(PartialModel original) {
        // Only the TRAIN_HAT model read is redirected. hatFor gets Create's model as the fallback.
        return ConductorHats.hatFor(blockEntity, original);
    }

    /** Keeps a hatted blaze at least at the FADING heat level. */
    @ModifyExpressionValue(
            method = "animate",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlockEntity;getHeatLevelForRender()Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlock$HeatLevel;"))
    private BlazeBurnerBlock.HeatLevel loconautics$awakeWithSchedule(BlazeBurnerBlock.HeatLevel original) {
        // A hatted blaze below FADING is raised to FADING. Higher levels and unhatted blazes pass
        // through unchanged.
        return ConductorHats.wearsHat(blockEntity) && !original.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING)
                ? BlazeBurnerBlock.HeatLevel.FADING : original;
    }

    /** The hat state, as overridden by {@link ConductorHats#hatOverride}. */
    @ModifyExpressionValue(
            method = "animate",
            at = @At(value = "FIELD", target = "Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlockEntity;hat:Z"))
    private boolean loconautics$drivingHat(boolean original) {
        return ConductorHats.hatOverride(blockEntity, original);
    }
}
