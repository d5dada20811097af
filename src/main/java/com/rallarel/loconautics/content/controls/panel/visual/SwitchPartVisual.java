/*
 * Holds the Flywheel instances of one panel toggle switch and moves them each frame from the slot
 * pose PanelVisual supplies. The constructor reads the part's body, knob colour, style and shown
 * options once. It creates the plate and bulb only when those options are on, and the glass only
 * when the part has one. matches compares the same four values, so any change makes PanelVisual
 * rebuild this visual. update re-places the static plate and shell only on full updates, and the
 * paddle only when full or when its animation fraction moves; bulb and glass get the frame's
 * values every call.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelGlass;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;

import org.jetbrains.annotations.Nullable;

/**
 * Toggle switch: optional plate, shell, a paddle coloured through the
 * {@link LoconauticsSpriteShifts GAUGE_SWITCH} shift, and optional bulb and glass.
 */
public final class SwitchPartVisual extends PanelPartVisual {

    /**
     * These four values are compared in matches to decide whether this visual still fits the part.
     */
    private final int body;
    private final int knobColor;
    private final int style;
    private final int options;

    @Nullable
    private final TransformedInstance plate;
    private final TransformedInstance shell;
    private final TransformedInstance paddle;
    @Nullable
    private final PanelBulbVisual bulb;
    @Nullable
    private final PanelGlassVisual glass;

    /**
     * NaN is unequal to every float, so no fraction counts as unchanged before the first
     * placement.
     */
    private float lastFraction = Float.NaN;

    public SwitchPartVisual(VisualizationContext context, SwitchPart flip) {
        super(context);
        this.body = flip.body();
        this.knobColor = flip.knobColor();
        this.style = flip.style();
        this.options = flip.shownOptions();
        PanelGlass glassKind = flip.glass();
        this.glass = glassKind == null ? null : new PanelGlassVisual(this::create, glassKind);

        this.plate = PanelStyles.SWITCH.isOn(options, PanelStyles.SWITCH_PLATE)
                ? create(PanelModels.slimPlate()) : null;
        this.shell = create(PanelModels.slimBody(body));
        // Knob colours map onto a grid five wide. Colour 7 gives offsets 3 * (7 % 5) = 6 and 5 *
        // (7 / 5) = 5 sheet pixels into the GAUGE_SWITCH target sprite.
        this.paddle = create(ShiftedModels.shifted(LoconauticsPartialModels.SWITCH_PADDLE,
                LoconauticsSpriteShifts.GAUGE_SWITCH,
                3 * (knobColor % 5),
                5 * (knobColor / 5)));

        this.bulb = PanelStyles.SWITCH.isOn(options, PanelStyles.SWITCH_LIGHT)
                ? new PanelBulbVisual(this::create, LoconauticsPartialModels.SWITCH_BULB) : null;
    }

    @Override
    public boolean matches(PanelPart part) {
        return part instanceof SwitchPart flip
                && flip.body() == body
                && flip.knobColor() == knobColor
                && flip.style() == style
                && flip.shownOptions() == options;
    }

    @Override
    public void update(PanelBlockEntity panel, PanelSlot slot, PoseStack ms, float partialTick,
                       int light, boolean full) {
        // Plate and shell never move relative to the slot, so they are placed only when light,
        // orientation or the visual itself changed.
        if (full) {
            if (plate != null) place(plate, ms, light);
            place(shell, ms, light);
        }
        float fraction = panel.animation(slot).getValue(partialTick);
        if (full || fraction != lastFraction) {
            lastFraction = fraction;
            ms.pushPose();
            // Tilts the paddle about an X-axis line through (0.25, 0.125, 0.250205) in block units
            // by 22.5 degrees times the fraction; fraction 0.5 gives 11.25 degrees.
            ms.translate(0.25f, 0.125f, 0.250205f);
            ms.mulPose(Axis.XP.rotationDegrees(22.5f * fraction));
            ms.translate(-0.25f, -0.125f, -0.250205f);
            place(paddle, ms, light);
            ms.popPose();
        }
        // Bulb and glass get the slot's glow and glass angle on every call, together with the full
        // flag.
        if (bulb != null) bulb.update(ms, light, panel.bulbGlow(slot, partialTick), full);
        if (glass != null) glass.update(ms, light, panel.glassAngle(slot), full);
    }
}
