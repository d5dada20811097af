package com.rallarel.loconautics.content.controls.panellever;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.content.controls.panel.PanelBodyRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelBulbRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyle;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/// Renders a panel lever: the optional plate, the slim body, the style's
/// housing, the handle and knob rotated by the lever's fraction, and the
/// optional bulb.
///
/// The knob's UVs are shifted to select {@code knobColor} out of the shared
/// knob sheet.
public class LeverPartRenderer {

    /// Degrees at power 0 and power 15.
    public static final float OFF_DEGREES = -55f;
    /**
     * The handle sweeps 110° in total. Fraction 0.4 (power 6) gives −55 + 0.4 × 110 = −11°.
     */
    public static final float ON_DEGREES = 55f;

    /// Handle rotation pivot in block space (the block spans 0..1).
    public static final float PIVOT_X = 0.25f;
    /**
     * 0.09375 is 1.5/16 of a block.
     */
    public static final float PIVOT_Y = 0.09375f;
    public static final float PIVOT_Z = 0.25f;

    /// UV step between adjacent knobs on the shared atlas sheet.
    public static final int KNOB_STRIDE_X = 5;
    public static final int KNOB_STRIDE_Y = 5;

    public static void render(float fraction, PoseStack ms, MultiBufferSource buffers, int light, BlockState state, int body, int knobColor, int style, int options, float bulbGlow) {

        TextureAtlasSprite sheet = LoconauticsSpriteShifts.GAUGE_LEVER.getTarget();
        // One texture pixel in atlas UV units. The division treats the sprite as 64 pixels across.
        float pixelU = (sheet.getU1() - sheet.getU0()) / 64f;
        float pixelV = (sheet.getV1() - sheet.getV0()) / 64f;

        PanelStyle panelStyle = PanelStyles.LEVER.get(style);
        PanelStyle.ModelKit kit = panelStyle.kit();
        // A style without a kit, or whose kit name has no entry, falls back to the default handle
        // and knob models.
        LoconauticsPartialModels.StyleKit partials = kit == null ? null : LoconauticsPartialModels.LEVER_STYLE_KITS.get(kit.name());
        // The knob stride comes from the style's kit, or the defaults without one.
        int knobStrideX = kit == null ? KNOB_STRIDE_X : kit.knobStrideX();
        int knobStrideY = kit == null ? KNOB_STRIDE_Y : kit.knobStrideY();

        // Optional plate first, then the body.
        if (PanelStyles.LEVER.isOn(options, PanelStyles.LEVER_PLATE))
            PanelBodyRenderer.renderSlimPlate(ms, buffers.getBuffer(RenderType.cutout()), light, state);
        PanelBodyRenderer.renderSlimBody(ms, buffers.getBuffer(RenderType.cutout()), light, state, body);

        // Housing, if the style has one.
        if (partials != null && partials.base() != null)
            CachedBuffers.partial(partials.base(), state).light(light).renderInto(ms, buffers.getBuffer(RenderType.cutout()));

        ms.pushPose();

        // Translating to the pivot, rotating, then translating back turns the handle about the
        // pivot instead of the block corner.
        ms.translate(PIVOT_X, PIVOT_Y, PIVOT_Z);
        ms.mulPose(Axis.XP.rotationDegrees(Mth.lerp(fraction, OFF_DEGREES, ON_DEGREES)));
        ms.translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);

        CachedBuffers.partial(partials == null ? LoconauticsPartialModels.LEVER_HANDLE : partials.handle(), state) //
                .light(light).renderInto(ms, buffers.getBuffer(RenderType.cutout()));

        // Knob colors form a 5-wide grid. Color 7 is column 2, row 1, which shifts 10 and 5 pixels
        // with the default strides.
        CachedBuffers.partial(partials == null ? LoconauticsPartialModels.LEVER_KNOB : partials.knob(), state) //
                .light(light).shiftUVScrolling(LoconauticsSpriteShifts.GAUGE_LEVER, pixelU * knobStrideX * (knobColor % 5), pixelV * knobStrideY * (knobColor / 5)) //
                .renderInto(ms, buffers.getBuffer(RenderType.cutout()));

        // Popping before the bulb leaves the bulb unrotated.
        ms.popPose();

        // Bulb last, when the style's light option is on.
        if (PanelStyles.LEVER.isOn(options, PanelStyles.LEVER_LIGHT)) {
            float glow = PanelBulbRenderer.glowFor(bulbGlow);
            PanelBulbRenderer.render(ms, buffers, light, state, glow, LoconauticsPartialModels.LEVER_BULB);
        }
    }
}
