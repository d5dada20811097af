package com.rallarel.loconautics.content.controls.panelgauge;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelBodyRenderer;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.style.PanelBulbRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders a single panel gauge: optional plate, casing, dial face, body, needle and optional bulb.
 */
public class GaugePartRenderer {
    // Local front -> body model index.
    private static final int[] BODY_FOR_FRONT = {0, 3, 2, 1};

    // Sweep the wobble degrees are measured against when converting them into slide travel.
    private static final float WOBBLE_REFERENCE_SWEEP = 160;
    /**
     * A 0..1 reading maps onto 0.15..0.85 of the needle travel, so the needle never reaches the
     * ends of its range. For a rotating needle at reading 0, travel is 0.15, giving (0.15 - 0.5) =
     * -0.35 of the sweep.
     */
    private static final float DIAL_START = 0.15F;
    private static final float DIAL_END = 0.85F;
    /**
     * At or above this reading the gauge counts as pegged and the needle starts twitching.
     */
    private static final float PEGGED_READING = 0.97F;
    private static final float TWITCH_DECAY = 0.22F;
    private static final float TWITCH_STRENGTH = 2.5F;

    public static void render(GaugeBlockEntity.Gauge gauge, PanelBlockEntity panel, PanelSlot slot, float shown, float partialTick,
                              PoseStack ms, MultiBufferSource buffers, int light, BlockState state) {
        TextureAtlasSprite sheet = LoconauticsSpriteShifts.LOCOMOTIVE_GAUGE.getTarget();
        // The gauge sheet is 64 texels across, so this is the UV width of one texel.
        float pixelU = (sheet.getU1() - sheet.getU0()) / 64.0F;
        float pixelV = (sheet.getV1() - sheet.getV0()) / 64.0F;
        // Backgrounds sit six to a row in eight-pixel cells; whole-cell UV shifts select them.
        float step = 8 * pixelU, stepV = 8 * pixelV;
        GaugeNeedle style = gauge.needle();

        float quiver = wobble(panel, slot, shown, partialTick);

        // 1. The plate, when asked for. Everything after draws over it.
        if (PanelStyles.GAUGE.isOn(gauge.options(), PanelStyles.GAUGE_PLATE))
            PanelBodyRenderer.renderPlate(ms, buffers.getBuffer(RenderType.cutout()), light, state);

        // 2. Casing back and the dial face, shifted to the chosen background.
        CachedBuffers.partial(LoconauticsPartialModels.GAUGE_BACK, state)
                .light(light).renderInto(ms, buffers.getBuffer(RenderType.cutout()));
        // The background index picks a cell in a six-wide grid. Index 14 is column 14 % 6 = 2 and
        // row 14 / 6 = 2.
        CachedBuffers.partial(LoconauticsPartialModels.GAUGE_FACE, state).light(light)
                .shiftUVScrolling(LoconauticsSpriteShifts.LOCOMOTIVE_GAUGE, step * (gauge.background() % 6), stepV * (gauge.background() / 6))
                .renderInto(ms, buffers.getBuffer(RenderType.cutout()));

        // 3. Body for the chosen front.
        PanelBodyRenderer.renderBody(ms, buffers.getBuffer(RenderType.cutout()), light, state, bodyForFront(gauge.front()));

        // 4. The needle, its colour picked by a UV shift across the sheet.
        ms.pushPose();
        // The needle transform stays inside this push/pop so it does not carry over to the bulb.
        applyNeedle(ms, style, shown, quiver);
        CachedBuffers.partial(partialFor(style), state).light(light)
                .shiftUVScrolling(LoconauticsSpriteShifts.LOCOMOTIVE_GAUGE, pixelU * style.colorOffsetU(gauge.needleColor()), pixelV * style.colorOffsetV(gauge.needleColor()))
                .renderInto(ms, buffers.getBuffer(RenderType.cutout()));
        ms.popPose();

        // 5. The indicator bulb, using the panel's shared bulb glow.
        if (PanelStyles.GAUGE.isOn(gauge.options(), PanelStyles.GAUGE_LIGHT))
            PanelBulbRenderer.render(ms, buffers, light, state, PanelBulbRenderer.glowFor(panel.bulbGlow(slot, partialTick)),
                    LoconauticsPartialModels.GAUGE_BULB);
    }

    /**
     * Position the needle for a 0..1 reading. Sliding needles translate along local +Z; the others
     * rotate about Y around their pivot.
     */
    public static void applyNeedle(PoseStack ms, GaugeNeedle style, float shown, float quiver) {
        float travel = DIAL_START + (DIAL_END - DIAL_START) * shown;
        if (style.slides()) {
            // The quiver, given in degrees, is converted to a share of the slide length.
            float slide = style.slidePixels() / 16.0F;
            // Quiver degrees become slide distance against a 160-degree reference. With
            // slidePixels 8 (0.5 block), 16 degrees of quiver adds 16/160 * 0.5 = 0.05 block.
            ms.translate(0, 0, travel * slide + (quiver / WOBBLE_REFERENCE_SWEEP) * slide);
            return;
        }
        // Translate to the pivot, rotate, then translate back, so the needle turns about its pivot
        // rather than the model origin.
        ms.translate(style.pivotX(), 0, style.pivotZ());
        ms.mulPose(Axis.YP.rotationDegrees((travel - 0.5F) * style.sweepDegrees() + quiver));
        ms.translate(-style.pivotX(), 0, -style.pivotZ());
    }

    public static int bodyForFront(int front) {
        // Out-of-range fronts are clamped to 0..3, so this never throws. Fronts 1 and 3 swap body
        // models.
        return BODY_FOR_FRONT[Mth.clamp(front, 0, BODY_FOR_FRONT.length - 1)];
    }

    public static PartialModel partialFor(GaugeNeedle style) {
        // This switch has no default, so every needle style needs a case here.
        return switch (style) {
            case DEFAULT -> LoconauticsPartialModels.NEEDLE_DEFAULT;
            case CLASSIC -> LoconauticsPartialModels.NEEDLE_CLASSIC;
            case VERTICAL -> LoconauticsPartialModels.NEEDLE_VERTICAL;
            case LINEAR -> LoconauticsPartialModels.NEEDLE_LINEAR;
        };
    }

    /**
     * A small needle wobble in degrees. Two sines of different frequency are summed, and each slot and
     * block position gets its own phase so gauges do not move in lockstep.
     */
    public static float wobble(PanelBlockEntity panel, PanelSlot slot, float reading, float partialTick) {
        float amount = LoconauticsConfig.DIAL_WOBBLE_DEGREES.get().floatValue();
        // No wobble when disabled in the config or when the reading is at (or near) zero.
        if (amount <= 0 || reading <= 0.01F || panel.getLevel() == null) return 0;
        // Partial tick keeps the motion smooth between game ticks. Time advances 0.16 per tick.
        float time = (panel.getLevel().getGameTime() + partialTick) * 0.16F;
        // The hash can be negative, so this term spans -31..31 times 0.19. Slot 2 adds 3.4.
        float phase = slot.ordinal() * 1.7F + (panel.getBlockPos().hashCode() % 32) * 0.19F;
        // The weights sum to 1, so the quiver stays within -1..1 before scaling.
        float quiver = Mth.sin(time + phase) * 0.6F + Mth.sin(time * 2.7F + phase * 1.3F) * 0.4F;
        // The wobble grows with the reading up to 1. The twitch is added on top and is non-zero
        // only when pegged.
        return quiver * amount * Math.min(1, reading) + twitch(time, phase, reading, amount);
    }

    /**
     * A repeating backward kick of the needle while the reading is pegged at the top of the scale,
     * decaying quadratically over the start of each cycle.
     */
    private static float twitch(float time, float phase, float reading, float amount) {
        if (reading < PEGGED_READING) return 0;
        // The cycle repeats every 1 / (0.16 * 0.45) ≈ 13.9 ticks.
        float cycle = Mth.frac(time * 0.45F + phase);
        // The kick lasts only the first 22% of each cycle, about 3 ticks.
        if (cycle > TWITCH_DECAY) return 0;
        float kick = 1 - cycle / TWITCH_DECAY;
        // The result is negative, a backward kick, and peaks at amount * 2.5 at the cycle start.
        // An amount of 2 gives -5 degrees.
        return -kick * kick * amount * TWITCH_STRENGTH;
    }

}
