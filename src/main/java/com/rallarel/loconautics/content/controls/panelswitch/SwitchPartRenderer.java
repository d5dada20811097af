package com.rallarel.loconautics.content.controls.panelswitch;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.content.controls.panel.PanelBodyRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelBulbRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Transmission Switch 부품의 클라이언트 렌더.
 *
 * <p>슬림 본체 위에 피벗을 중심으로 기울어지는 패들 레버를 얹고, 옵션에 따라 플레이트와 전구를 그린다.
 */
public class SwitchPartRenderer {

    /** 최대 회전 각도(도). */
    public static final float ROCK_DEGREES = 22.5F;

    /** 레버 회전축 (블록 단위). */
    public static final float PIVOT_X = 0.25F;
    public static final float PIVOT_Y = 0.125F;
    public static final float PIVOT_Z = 0.250205F;

    /** 텍스처 시트에서 패들 색 타일의 크기(픽셀). 한 줄에 다섯 색. */
    public static final int PADDLE_STRIDE_X = 3;
    public static final int PADDLE_STRIDE_Y = 5;

    /**
     * @param fraction  레버 기울기 0..1.
     * @param bulbGlow  전구 점등 애니메이션 값.
     */
    public static void render(float fraction, PoseStack ms, MultiBufferSource buffers, int light, BlockState state,
                              int body, int knobColor, int style, int options, float bulbGlow) {
        TextureAtlasSprite sheet = LoconauticsSpriteShifts.GAUGE_SWITCH.getTarget();
        // This is the UV size of one texel, treating the sprite as a 64 by 64 pixel sheet.
        float pixelU = (sheet.getU1() - sheet.getU0()) / 64.0F;
        float pixelV = (sheet.getV1() - sheet.getV0()) / 64.0F;

        // 플레이트 옵션이 켜져 있을 때만 그린다.
        if (PanelStyles.SWITCH.isOn(options, PanelStyles.SWITCH_PLATE)) {
            PanelBodyRenderer.renderSlimPlate(ms, buffers.getBuffer(RenderType.cutout()), light, state);
        }

        // 본체. 레버는 아래서 피벗해 직접 얹는다.
        PanelBodyRenderer.renderSlimBody(ms, buffers.getBuffer(RenderType.cutout()), light, state, body);

        // 레버 — 피벗을 중심으로 X축 회전, 색은 UV 이동으로 고른다.
        ms.pushPose();
        // Moving to the pivot, rotating, then moving back makes the paddle tilt about the pivot
        // rather than the model origin. At fraction 1 the tilt is 22.5 degrees.
        ms.translate(PIVOT_X, PIVOT_Y, PIVOT_Z);
        ms.mulPose(Axis.XP.rotationDegrees(ROCK_DEGREES * fraction));
        ms.translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
        CachedBuffers.partial(LoconauticsPartialModels.SWITCH_PADDLE, state)
                .light(light)
                .shiftUVScrolling(LoconauticsSpriteShifts.GAUGE_SWITCH,
                        pixelU * PADDLE_STRIDE_X * (knobColor % PADDLE_STRIDE_Y),
                        pixelV * PADDLE_STRIDE_Y * (knobColor / PADDLE_STRIDE_Y))
                .renderInto(ms, buffers.getBuffer(RenderType.cutout()));
        // The pose is restored here so the bulb below is drawn unrotated.
        ms.popPose();

        if (PanelStyles.SWITCH.isOn(options, PanelStyles.SWITCH_LIGHT)) {
            PanelBulbRenderer.render(ms, buffers, light, state, PanelBulbRenderer.glowFor(bulbGlow),
                    LoconauticsPartialModels.SWITCH_BULB);
        }
    }
}
