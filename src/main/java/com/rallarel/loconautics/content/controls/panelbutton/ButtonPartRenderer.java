package com.rallarel.loconautics.content.controls.panelbutton;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.content.controls.panel.PanelBodyRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelBulbRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyle;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The panel button: optional plate, a body, and a cap that is translated down
 * by the press depth, with a UV shift chosen by the part's cap colour.
 */
public class ButtonPartRenderer {

    /** 3/64 block of cap travel. */
    public static final float TRAVEL = 0.375f / 8;
    /** Cap sprite sheet catalogue: 5 wide, 6 tall. */
    public static final int CAP_STRIDE_X = 5, CAP_STRIDE_Y = 6;

    /** Which cap model and UV stride a style uses. */
    public record CapStyle(PartialModel cap, SpriteShiftEntry shift,
                           int strideX, int strideY, boolean big) {}

    /**
     * The shape and UV layout a style carries - falls back to the built-in cap
     * when the style has no model kit.
     */
    public static CapStyle capStyle(int style) {
        // Styles without a model kit use the built-in cap with the 5 by 6 sheet and the normal
        // body.
        PanelStyle.ModelKit kit = PanelStyles.BUTTON.get(style).kit();
        if (kit == null) {
            return new CapStyle(LoconauticsPartialModels.BUTTON_CAP,
                    LoconauticsSpriteShifts.GAUGE_BUTTON, CAP_STRIDE_X, CAP_STRIDE_Y, false);
        }
        // Kit styles take their cap model by kit name and their own knob strides, and they render
        // the big body.
        return new CapStyle(LoconauticsPartialModels.BUTTON_STYLE_CAPS.get(kit.name()),
                LoconauticsSpriteShifts.BIG_BUTTON, kit.knobStrideX(), kit.knobStrideY(), true);
    }

    public static void render(float pressed, PoseStack ms, MultiBufferSource buffers,
                              int light, BlockState state, int body, int capColor, int style,
                              int options, float bulbGlow) {
        CapStyle capStyle = capStyle(style);
        // UV size of one sheet pixel, taken from the atlas sprite itself.
        TextureAtlasSprite sheet = capStyle.shift().getTarget();
        // The sprite is treated as 64 sheet pixels each way. A sprite spanning U 0.25 to 0.5 gives
        // du = 0.00390625.
        float du = (sheet.getU1() - sheet.getU0()) / 64f;
        float dv = (sheet.getV1() - sheet.getV0()) / 64f;
        if (PanelStyles.BUTTON.isOn(options, PanelStyles.BUTTON_PLATE)) {
            PanelBodyRenderer.renderPlate(ms, buffers.getBuffer(RenderType.cutout()), light, state);
        }
        if (capStyle.big()) {
            PanelBodyRenderer.renderBigBody(ms, buffers.getBuffer(RenderType.cutout()), light, state, body);
        } else {
            PanelBodyRenderer.renderBody(ms, buffers.getBuffer(RenderType.cutout()), light, state, body);
        }
        // Sink the cap by the press depth.
        ms.pushPose();
        // pressed = 1 sinks the cap by TRAVEL = 0.046875 block, and 0.5 sinks it by half that.
        ms.translate(0, -pressed * TRAVEL, 0);
        // Colours fill a grid CAP_STRIDE_X columns wide, for every style. capColor 7 lands in
        // column 2 and row 1, shifted by 2 × strideX and 1 × strideY sheet pixels.
        CachedBuffers.partial(capStyle.cap(), state)
                .light(light)
                .shiftUVScrolling(capStyle.shift(),
                        du * capStyle.strideX() * (capColor % CAP_STRIDE_X),
                        dv * capStyle.strideY() * (capColor / CAP_STRIDE_X))
                .renderInto(ms, buffers.getBuffer(RenderType.cutout()));
        // The pose is popped before the bulb is drawn, so only the cap sinks and the bulb stays
        // put.
        ms.popPose();
        if (PanelStyles.BUTTON.isOn(options, PanelStyles.BUTTON_LIGHT)) {
            PanelBulbRenderer.render(ms, buffers, light, state,
                    PanelBulbRenderer.glowFor(bulbGlow),
                    LoconauticsPartialModels.GAUGE_BULB);
        }
    }
}
