/*
 * Takes over Create's bogey block entity rendering at its head. A bogey inside a client sub-level
 * that the train registry knows is drawn in the pose BogeyRenderFrame builds for this frame,
 * followed by wheel animation and shaft drawing. Any other bogey goes to renderGrounded, which
 * draws it lowered when it has a ground drop. Whenever this mixin draws, it cancels Create's
 * renderer so the bogey is not drawn twice; otherwise Create renders as usual.
 */
package com.rallarel.loconautics.mixin.client.bogey;

import com.rallarel.loconautics.client.BogeyShaftDraw;
import com.rallarel.loconautics.common.BogeyGroundDrop;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.rallarel.loconautics.trainphysics.visual.BogeyRenderFrame;
import com.rallarel.loconautics.trainphysics.visual.BogeyWheelAnimator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Create's bogey rendering. A bogey on a train sub-level is drawn in the pose from
 * {@link BogeyRenderFrame}; any other bogey is drawn lowered by its {@link BogeyGroundDrop},
 * or left to Create when there is no drop.
 */
@Mixin(value = BogeyBlockEntityRenderer.class, remap = false)
public abstract class BogeyRenderPoseMixin {

    @Inject(method = "renderSafe", at = @At("HEAD"), cancellable = true)
    private void loconautics$railPose(AbstractBogeyBlockEntity be, float partialTicks, PoseStack ms,
                                      MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        BlockState bs = be.getBlockState();
        // Non-bogey blocks fall through to Create unchanged; the pattern variable supplies the
        // size passed to the style renderer.
        if (!(bs.getBlock() instanceof AbstractBogeyBlock<?> block)) return;

        ClientSubLevel subLevel = Sable.HELPER.getContainingClient(be);
        // A bogey in no sub-level, or in one the train registry does not know, takes the grounded
        // path.
        if (subLevel == null || !SableTrainClientRegistry.isTrain(subLevel.getUniqueId())) {
            renderGrounded(be, block, partialTicks, ms, buffer, light, overlay, ci);
            // Returning without cancelling here leaves that choice to renderGrounded, which
            // cancels only when it draws.
            return;
        }

        BogeyRenderFrame.Frame frame = BogeyRenderFrame.of(be, subLevel, partialTicks);

        ms.pushPose();
        ms.translate(0.5f, 0.5f, 0.5f);

        ms.translate(frame.bodyCounter().x, frame.bodyCounter().y, frame.bodyCounter().z);
        // The sway translation after this rotation happens in the rotated frame, so reordering
        // these steps moves where the bogey appears.
        ms.mulPose(frame.local());

        // Apply the frame's sway offset before drawing the bogey.
        ms.translate(frame.sway().x, frame.sway().y, frame.sway().z);
        be.getStyle().render(block.getSize(), partialTicks, ms, buffer, light, overlay,
                be.getVirtualAngle(partialTicks), be.getBogeyData(), false);

        ms.popPose();
        BogeyWheelAnimator.frame(be);
        // The shaft is drawn here because cancelling stops renderSafe before its tail, where
        // BogeyShaftRenderMixin would otherwise draw it.
        BogeyShaftDraw.draw(be, ms, buffer, light);
        ci.cancel();
    }

    // Draws a bogey outside a train lowered by its ground drop, turned for the X axis.
    @Unique
    private static void renderGrounded(AbstractBogeyBlockEntity be, AbstractBogeyBlock<?> block,
                                       float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
                                       int overlay, CallbackInfo ci) {
        // With no drop, Create's own rendering runs.
        float drop = BogeyGroundDrop.of(be);
        if (drop <= 0) return;

        ms.pushPose();
        // For example, a drop of 0.25 puts the origin at y 0.25 inside the block, a quarter block
        // below the centre.
        ms.translate(0.5f, 0.5f - drop, 0.5f);
        if (be.getBlockState().getValue(AbstractBogeyBlock.AXIS) == Direction.Axis.X)
            ms.mulPose(Axis.YP.rotationDegrees(90));
        be.getStyle().render(block.getSize(), partialTicks, ms, buffer, light, overlay,
                be.getVirtualAngle(partialTicks), be.getBogeyData(), false);
        ms.popPose();
        BogeyShaftDraw.draw(be, ms, buffer, light);
        ci.cancel();
    }
}
