/*
 * Keeps a base and a coloured handwheel as Flywheel instances for one panel valve. The constructor
 * fixes the wheel colour and picks the handwheel's shifted model. matches compares only that
 * colour, so a new colour makes PanelVisual rebuild this visual. update places the base on full
 * updates and re-places the handwheel when the update is full or the slot's animated angle has
 * changed since the last call.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;

/**
 * Valve: a fixed base and a handwheel, coloured through the
 * {@link LoconauticsSpriteShifts VALVE} shift, that turns about the Y axis
 * by the slot's animated angle.
 */
public final class ValvePartVisual extends PanelPartVisual {

    /**
     * Compared in matches; the base has no colour and uses the plain model.
     */
    private final int wheelColor;
    private final TransformedInstance base;
    private final TransformedInstance handle;
    /**
     * NaN never equals an angle, so the first update cannot skip the handwheel.
     */
    private float lastDegrees = Float.NaN;

    public ValvePartVisual(VisualizationContext context, ValvePart valve) {
        super(context);
        this.wheelColor = valve.wheelColor();
        this.base = create(ShiftedModels.plain(LoconauticsPartialModels.VALVE_BASE));
        // Colours map onto a grid five wide. Colour 7 gives 11 * (7 % 5) = 22 and 7 * (7 / 5) = 7
        // sheet pixels into the VALVE target sprite.
        this.handle = create(ShiftedModels.shifted(LoconauticsPartialModels.VALVE_HANDLE,
                LoconauticsSpriteShifts.VALVE,
                11 * (wheelColor % 5),
                7 * (wheelColor / 5)));
    }

    @Override
    public boolean matches(PanelPart part) {
        return part instanceof ValvePart valve && valve.wheelColor() == wheelColor;
    }

    @Override
    public void update(PanelBlockEntity panel, PanelSlot slot, PoseStack ms, float partialTick,
                       int light, boolean full) {
        if (full) place(base, ms, light);
        float degrees = panel.animation(slot).getValue(partialTick);
        // Returning early skips only the handwheel; the base was already handled above.
        if (!full && degrees == lastDegrees) return;
        lastDegrees = degrees;
        ms.pushPose();
        // The animation value is used directly as degrees, negated, about a vertical line at x = z
        // = 0.25 block; a value of 90 turns the wheel by -90 degrees about that line.
        ms.translate(0.25f, 0, 0.25f);
        ms.mulPose(Axis.YP.rotationDegrees(-degrees));
        ms.translate(-0.25f, 0, -0.25f);
        place(handle, ms, light);
        ms.popPose();
    }
}
