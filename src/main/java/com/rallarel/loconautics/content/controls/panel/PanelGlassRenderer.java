package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the hinged glass pieces of a panel.
 */
public final class PanelGlassRenderer {

    private PanelGlassRenderer() {
    }

    /** Applies a glass piece's hinge rotation; the caller owns the matrix stack. */
    public static void hinge(PoseStack ms, PanelGlass glass, float angle) {
        // Moving to the pivot, rotating, then moving back turns the piece about its hinge instead
        // of the block origin. This order is required.
        ms.translate(glass.pivotX(), glass.pivotY(), glass.pivotZ());
        ms.mulPose(Axis.XP.rotationDegrees(angle));
        ms.translate(-glass.pivotX(), -glass.pivotY(), -glass.pivotZ());
    }

    /** Draws one glass piece rotated {@code angle} degrees about its hinge. */
    public static void render(PanelGlass glass, float angle, PoseStack ms, MultiBufferSource buffers,
                              int light, BlockState state) {
        // The push and pop keep the hinge rotation from reaching later draws on the caller's
        // stack.
        ms.pushPose();
        hinge(ms, glass, angle);
        CachedBuffers.partial(LoconauticsPartialModels.glass(glass), state)
                .light(light)
                .renderInto(ms, buffers.getBuffer(RenderType.translucent()));
        ms.popPose();
    }
}
