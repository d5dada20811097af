/*
 * Draws a panel button preview for the selector and for slot icons, at full brightness with the
 * glow fixed at 1. The button itself goes through ButtonPartRenderer with the inherited body,
 * colour, style and options. drawGlass adds the body glass only when the style's glass option bit
 * is set. renderButtonIcon reuses one shared instance through renderIconWith.
 */
package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panel.PanelGlass;
import com.rallarel.loconautics.content.controls.panel.PanelGlassRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPartRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/** Panel button preview, with its optional glass. */
public class ButtonModelViewer extends BodyColorModelViewer {

    /**
     * Shared by every renderButtonIcon call, so its fields reflect the last icon drawn.
     */
    private static final ButtonModelViewer ICON = new ButtonModelViewer();

    /** Glow used in the preview. */
    private static final float PREVIEW_GLOW = 1.0f;

    public ButtonModelViewer() {
        // Options start at the button style's defaults, while body, colour and style start at 0.
        options = PanelStyles.BUTTON.defaultOptions();
    }

    @Override
    protected float iconDrop() {
        return 0.09f;
    }

    @Override
    protected float iconScale() {
        return 0.92f;
    }

    @Override
    protected void draw(PoseStack pose, MultiBufferSource buffers) {
        ButtonPartRenderer.render(0, pose, buffers, LightTexture.FULL_BRIGHT, state,
                body, color, style, options, PREVIEW_GLOW);
    }

    @Override
    protected void drawGlass(PoseStack pose, MultiBufferSource buffers) {
        // With the glass bit off, glass is null and nothing is drawn.
        PanelGlass glass = PanelStyles.BUTTON.isOn(options, PanelStyles.BUTTON_GLASS)
                ? PanelGlass.BODY : null;
        if (glass != null) {
            PanelGlassRenderer.render(glass, 0, pose, buffers, LightTexture.FULL_BRIGHT, state);
        }
    }

    /** Draws a small preview of a button centred on (cx, cy) within a box of the given size. */
    public static void renderButtonIcon(GuiGraphics g, BlockState state, int body, int capColor,
                                        int style, int options, int cx, int cy, int box) {
        ICON.renderIconWith(g, state, body, capColor, style, options, cx, cy, box);
    }
}
