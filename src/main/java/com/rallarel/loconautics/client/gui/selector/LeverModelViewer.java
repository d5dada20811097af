package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panellever.LeverPartRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/** Panel lever preview. */
public class LeverModelViewer extends BodyColorModelViewer {

    /**
     * Shared instance behind renderLeverIcon. renderIconWith resets every axis on each call.
     */
    private static final LeverModelViewer ICON = new LeverModelViewer();

    /** Lever position shown in the preview. */
    private static final float PREVIEW_FRACTION = 0.5f;

    /** Glow used in the preview. */
    private static final float PREVIEW_GLOW = 1.0f;

    @Override
    protected float iconDrop() {
        return 0.125f;
    }

    @Override
    protected float iconScale() {
        return 0.9f;
    }

    @Override
    protected void draw(PoseStack pose, MultiBufferSource buffers) {
        // The lever position is fixed at 0.5, so the preview never moves.
        LeverPartRenderer.render(PREVIEW_FRACTION, pose, buffers, LightTexture.FULL_BRIGHT, state,
                body, color, style, options, PREVIEW_GLOW);
    }

    /** Draws a small preview of a lever centred on (cx, cy) within a box of the given size. */
    public static void renderLeverIcon(GuiGraphics g, BlockState state, int body, int knobColor,
                                       int style, int options, int cx, int cy, int box) {
        // knobColor fills the colour axis.
        ICON.renderIconWith(g, state, body, knobColor, style, options, cx, cy, box);
    }
}
