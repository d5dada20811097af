/*
 * Draws a gauge preview into a pose stack and buffer source, both for the selector's viewer and
 * for small slot icons. The setters store the chosen background, front, needle colour and option
 * bits. draw passes them, with the inherited block state, to the static drawGauge. drawGauge
 * layers the parts in a fixed order: optional plate, back, face, body, needle, then optional bulb.
 * renderGaugeIcon reuses one shared instance and overwrites all its fields before each icon is
 * drawn.
 */
package com.rallarel.loconautics.client.gui.gauge;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.client.gui.selector.PartModelViewer;
import com.rallarel.loconautics.content.controls.panel.PanelBodyRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelBulbRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeNeedle;
import com.rallarel.loconautics.content.controls.panelgauge.GaugePartRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The gauge's part preview in the selector: the optional plate, the static back, the chosen face
 * and front body, the chosen needle in its colour, and the optional bulb.
 */
public class GaugeModelViewer extends PartModelViewer {

    /**
     * Shared by every renderGaugeIcon call, so its fields hold whatever the last call set.
     */
    private static final GaugeModelViewer ICON = new GaugeModelViewer();

    /** Bulb glow used in the preview. */
    private static final float PREVIEW_GLOW = 1.0f;

    private int background;

    private int front;

    private int needleColor;

    /**
     * Starts at the gauge style's default option bits, while the other fields start at 0.
     */
    private int options = PanelStyles.GAUGE.defaultOptions();

    public void setBackground(int background) {
        this.background = background;
    }

    public void setFront(int front) {
        this.front = front;
    }

    public void setNeedleColor(int needleColor) {
        this.needleColor = needleColor;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    @Override
    protected float iconDrop() {
        return 0.06f;
    }

    @Override
    protected void draw(PoseStack pose, MultiBufferSource buffers) {
        drawGauge(pose, buffers, state, background, front, needleColor, options);
    }

    public static void drawGauge(PoseStack pose, MultiBufferSource buffers, BlockState state,
                                 int background, int front, int needleColor, int options) {
        // One cutout buffer serves every part except the bulb, which is handed the whole buffer
        // source instead.
        VertexConsumer vc = buffers.getBuffer(RenderType.cutout());
        int light = LightTexture.FULL_BRIGHT;

        TextureAtlasSprite sheet = LoconauticsSpriteShifts.LOCOMOTIVE_GAUGE.getTarget();
        // One sheet pixel in UV units, taking the sheet as 64 pixels wide and high; step and stepV
        // are 8 of these, the size of one face tile.
        float pixelU = (sheet.getU1() - sheet.getU0()) / 64f;
        float pixelV = (sheet.getV1() - sheet.getV0()) / 64f;
        float step = pixelU * 8;
        float stepV = pixelV * 8;

        if (PanelStyles.GAUGE.isOn(options, PanelStyles.GAUGE_PLATE)) {
            PanelBodyRenderer.renderPlate(pose, vc, light, state);
        }

        CachedBuffers.partial(LoconauticsPartialModels.GAUGE_BACK, state).light(light).renderInto(pose, vc);

        // The face tile is picked by laying backgrounds out six to a row: the column is background
        // % 6 and the row is background / 6 by integer division, so background 8 shifts 2 tiles
        // right and 1 tile down.
        CachedBuffers.partial(LoconauticsPartialModels.GAUGE_FACE, state).light(light)
                .shiftUVScrolling(LoconauticsSpriteShifts.LOCOMOTIVE_GAUGE,
                        step * (background % 6f), stepV * (background / 6))
                .renderInto(pose, vc);

        PanelBodyRenderer.renderBody(pose, vc, light, state, GaugePartRenderer.bodyForFront(front));

        GaugeNeedle style = GaugeNeedle.forBackground(background);
        // The push and pop keep the slide translation on the needle alone, so the bulb is drawn
        // untranslated.
        pose.pushPose();
        if (style.slides()) {
            // Moves the needle along z by half its slide distance, converted from pixels to
            // blocks: a slidePixels of 4 gives 0.125.
            pose.translate(0, 0, 0.5f * style.slidePixels() / 16f);
        }
        // The needle's colour is chosen by shifting its UVs by the style's per-colour offsets,
        // counted in single sheet pixels rather than whole tiles.
        CachedBuffers.partial(GaugePartRenderer.partialFor(style), state).light(light)
                .shiftUVScrolling(LoconauticsSpriteShifts.LOCOMOTIVE_GAUGE,
                        pixelU * style.colorOffsetU(needleColor), pixelV * style.colorOffsetV(needleColor))
                .renderInto(pose, vc);
        pose.popPose();

        if (PanelStyles.GAUGE.isOn(options, PanelStyles.GAUGE_LIGHT)) {
            PanelBulbRenderer.render(pose, buffers, light, state, PanelBulbRenderer.glowFor(PREVIEW_GLOW),
                    LoconauticsPartialModels.GAUGE_BULB);
        }
    }

    /** Draws a small preview of a gauge centred on (cx, cy) within a box of the given size. */
    public static void renderGaugeIcon(GuiGraphics g, BlockState state, int background, int front,
                                       int needleColor, int options, int cx, int cy, int box) {
        ICON.setState(state);
        ICON.setBackground(background);
        ICON.setFront(front);
        ICON.setNeedleColor(needleColor);
        ICON.setOptions(options);
        ICON.renderIcon(g, cx, cy, box);
    }
}
