/*
 * Draws a panel part's hinged translucent cover as a single instance built from the glass kind's
 * model. update turns the pose by the given angle through PanelGlassRenderer.hinge. It rewrites
 * the instance only on a full pass or when the angle differs from the last one drawn.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.content.controls.panel.PanelGlass;
import com.rallarel.loconautics.content.controls.panel.PanelGlassRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;

import java.util.function.Function;

/**
 * A hinged translucent cover.
 */
public final class PanelGlassVisual {
    /**
     * The glass kind is kept so that hinge can pick that kind's pivot and motion.
     */
    private final PanelGlass glass;
    private final TransformedInstance instance;

    /**
     * Starts as NaN so that the first update always places the cover.
     */
    private float lastAngle = Float.NaN;

    public PanelGlassVisual(Function<Model, TransformedInstance> factory, PanelGlass glass) {
        this.glass = glass;
        this.instance = factory.apply(ShiftedModels.withTransparency(
            LoconauticsPartialModels.glass(glass), Transparency.TRANSLUCENT
        ));
    }

    public void update(PoseStack ms, int light, float angle, boolean full) {
        // The angle is compared exactly, so any change, however small, redraws the cover.
        if (!full && angle == this.lastAngle) return;
        this.lastAngle = angle;

        // The hinge rotation stays inside this push and pop, so the caller's pose stays as it was.
        ms.pushPose();
        PanelGlassRenderer.hinge(ms, this.glass, angle);
        PanelPartVisual.place(this.instance, ms, light);
        ms.popPose();
    }
}
