package com.rallarel.loconautics.mixin.client.bogey;

import com.rallarel.loconautics.common.BogeyGroundDrop;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.rallarel.loconautics.trainphysics.visual.BogeyRenderFrame;
import com.rallarel.loconautics.trainphysics.visual.BogeyWheelAnimator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual;
import com.simibubi.create.content.trains.bogey.BogeyVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.nbt.CompoundTag;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Create's bogey visual pose with the chaser pose from
 * {@link BogeyRenderFrame}, then advances the wheels through
 * {@link BogeyWheelAnimator#frame}.
 */
@Mixin(value = BogeyBlockEntityVisual.class, remap = false)
public abstract class BogeyYawVisualMixin {

    /**
     * Lift from the baked bogey position up to the pivot the chaser pose
     * rotates around; undone again after the rotation.
     */
    @Unique private static final float LOCONAUTICS_BOGEY_DROP = 1.5078125f;

    /** The PoseStack this visual hands to {@code BogeyVisual.update}. */
    @Shadow
    private PoseStack poseStack;
    /**
     * Create's bogey visual. When it is null the hook returns without cancelling, so Create's own
     * updateBogey runs instead.
     */
    @Shadow
    private BogeyVisual bogey;

    /** Bogey block entity, captured at construction. */
    @Unique private AbstractBogeyBlockEntity loconautics$blockEntity;

    /**
     * The baked bogey transform, captured from the pose the PoseStack holds
     * the first time {@code updateBogey} runs; its translation column is
     * the bogey's position.
     */
    @Unique private final Matrix4f loconautics$base = new Matrix4f();
    /**
     * Set on the first updateBogey call and never cleared, so the base is taken only once for each
     * visual.
     */
    @Unique private boolean loconautics$baseCaptured = false;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void loconautics$onConstructed(VisualizationContext ctx,
                                           AbstractBogeyBlockEntity blockEntity,
                                           float partialTick, CallbackInfo ci) {
        this.loconautics$blockEntity = blockEntity;
    }

    /**
     * Create's updateBogey is cancelled only after a full rebuilt update. Every early return falls
     * through to Create's code.
     */
    @Inject(method = "updateBogey", at = @At("HEAD"), cancellable = true)
    private void loconautics$railUpdate(float partialTick, CallbackInfo ci) {
        // Capture the baked bogey transform once. We rebuild the pose from this every
        // frame instead of layering onto whatever the PoseStack hands in.
        if (!loconautics$baseCaptured) {
            loconautics$base.set(poseStack.last().pose());
            loconautics$baseCaptured = true;
        }

        AbstractBogeyBlockEntity be = loconautics$blockEntity;
        // The base is captured before this check, so it is still taken on a frame that falls back
        // to Create.
        if (be == null || bogey == null) return;

        ClientSubLevel sub = Sable.HELPER.getContainingClient(be);
        BogeyRenderFrame.Frame frame = BogeyRenderFrame.of(be, sub, partialTick);

        // Rebuild the pose: baked position plus lift, optional ground drop, then the
        // chaser pose, then the lift undone.
        poseStack.last().pose().identity();
        // Resets the normal matrix as well, so rotations from mulPose on earlier frames don't
        // build up in lighting normals.
        poseStack.last().normal().identity();
        float cx = loconautics$base.m30();
        // Base height plus the lift, so the chaser rotation pivots above the baked position rather
        // than at it.
        float cy = loconautics$base.m31() + LOCONAUTICS_BOGEY_DROP;
        float cz = loconautics$base.m32();
        poseStack.translate(cx, cy, cz);
        // Trains don't get the ground drop; only other carriages do.
        if (sub == null || !SableTrainClientRegistry.isTrain(sub.getUniqueId()))
            poseStack.translate(0f, -BogeyGroundDrop.of(be), 0f);
        poseStack.translate(frame.bodyCounter().x, frame.bodyCounter().y, frame.bodyCounter().z);
        poseStack.mulPose(frame.local());
        poseStack.translate(frame.sway().x, frame.sway().y, frame.sway().z);
        // Undoes the lift. With an identity rotation and zero offsets, the net height change is
        // zero apart from any ground drop.
        poseStack.translate(0f, -LOCONAUTICS_BOGEY_DROP, 0f);

        // Update the bogey visual with the rebuilt pose.
        CompoundTag bogeyData = be.getBogeyData();
        float angle = be.getVirtualAngle(partialTick);
        // The wheel angle comes from the block entity's virtual angle, not from the chaser pose.
        bogey.update(bogeyData, angle, poseStack);
        BogeyWheelAnimator.frame(be);

        // Cancelled last, so Create's original pose code never runs over the rebuilt pose.
        ci.cancel();
    }

}
