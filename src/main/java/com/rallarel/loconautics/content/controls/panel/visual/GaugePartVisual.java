/*
 * Builds and updates the instanced visuals for a gauge part in one panel slot. The constructor
 * creates an optional plate and bulb, chosen by the options, plus the back, a face shifted to the
 * chosen background, a body that matches the front, and a needle tinted by its style and colour.
 * update places the static layers only on a full pass and feeds glow to the bulb. It then computes
 * the animated reading and its wobble together, and rewrites the needle pose only when either
 * differs from what was last drawn.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeNeedle;
import com.rallarel.loconautics.content.controls.panelgauge.GaugePartRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;

import org.jetbrains.annotations.Nullable;

/**
 * Back, face, body and needle. The needle is rewritten whenever its value or wobble changes;
 * everything behind it only on a full update.
 */
public final class GaugePartVisual extends PanelPartVisual {
    /** Faces step by 8 units in the gauge atlas. */
    private static final int FACE_STRIDE = 8;

    /**
     * Copied from the gauge so that matches can detect changes that need a rebuild.
     */
    private final int background;
    private final int front;
    private final int needleColor;
    private final int options;
    private final GaugeNeedle style;

    @Nullable
    private final TransformedInstance plate;
    private final TransformedInstance back;
    private final TransformedInstance face;
    private final TransformedInstance body;
    private final TransformedInstance needle;
    @Nullable
    private final PanelBulbVisual bulb;

    /**
     * Both start as NaN, which equals nothing, so the first update always places the needle.
     */
    private float lastShown = Float.NaN;
    private float lastQuiver = Float.NaN;

    public GaugePartVisual(VisualizationContext context, GaugeBlockEntity.Gauge gauge) {
        super(context);

        this.background = gauge.background();
        this.front = gauge.front();
        this.needleColor = gauge.needleColor();
        this.options = gauge.options();
        this.style = gauge.needle();
        // The plate exists only when the gauge's options turn it on.
        this.plate = PanelStyles.GAUGE.isOn(this.options, PanelStyles.GAUGE_PLATE) ? this.create(PanelModels.plate()) : null;
        this.back = this.create(ShiftedModels.plain(LoconauticsPartialModels.GAUGE_BACK));
        // Backgrounds lie in a grid six cells wide. For example, background 8 gives column 2 and
        // row 1, so the offsets are 16 and 8.
        this.face = this.create(ShiftedModels.shifted(
            LoconauticsPartialModels.GAUGE_FACE,
            LoconauticsSpriteShifts.LOCOMOTIVE_GAUGE,
            FACE_STRIDE * (this.background % 6), FACE_STRIDE * (this.background / 6)
        ));
        // The body colour is derived from the front value, not stored separately.
        this.body = this.create(PanelModels.body(GaugePartRenderer.bodyForFront(this.front)));
        // The needle's atlas offset comes from its style, which maps the needle colour to a U and
        // a V shift.
        this.needle = this.create(ShiftedModels.shifted(
            GaugePartRenderer.partialFor(this.style), LoconauticsSpriteShifts.LOCOMOTIVE_GAUGE,
            this.style.colorOffsetU(this.needleColor), this.style.colorOffsetV(this.needleColor)
        ));
        this.bulb = PanelStyles.GAUGE.isOn(this.options, PanelStyles.GAUGE_LIGHT)
            ? new PanelBulbVisual(this::create, LoconauticsPartialModels.GAUGE_BULB)
            : null;
    }

    @Override
    public boolean matches(PanelPart part) {
        // Another part type, or any change in background, front, needle colour or options, fails
        // the match.
        return part instanceof GaugeBlockEntity.Gauge gauge
            && gauge.background() == this.background && gauge.front() == this.front
            && gauge.needleColor() == this.needleColor && gauge.options() == this.options;
    }

    @Override
    public void update(PanelBlockEntity panel, PanelSlot slot, PoseStack ms, float partialTick, int light, boolean full) {
        // The back, face, body and optional plate are static, so only full passes rewrite them.
        if (full) {
            if (this.plate != null) place(this.plate, ms, light);
            place(this.back, ms, light);
            place(this.face, ms, light);
            place(this.body, ms, light);
        }

        // The reading is computed once and reused for the wobble and the needle pose.
        var shown = panel.animation(slot).getValue(partialTick);
        if (this.bulb != null) this.bulb.update(ms, light, panel.bulbGlow(slot, partialTick), full);

        // The wobble depends on the reading, so it is computed after the reading and compared
        // alongside it.
        var quiver = GaugePartRenderer.wobble(panel, slot, shown, partialTick);
        /// The needle is rewritten only when what it draws changes.
        if (!full && shown == this.lastShown && quiver == this.lastQuiver) return;
        // These are stored before drawing so that the next call compares against what is on
        // screen.
        this.lastShown = shown;
        this.lastQuiver = quiver;

        // applyNeedle changes the pose only inside this push and pop, so the caller's pose stays
        // as it was.
        ms.pushPose();
        GaugePartRenderer.applyNeedle(ms, this.style, shown, quiver);
        place(this.needle, ms, light);
        ms.popPose();
    }
}
