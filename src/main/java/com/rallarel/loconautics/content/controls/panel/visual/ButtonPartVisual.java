/*
 * Builds and updates the instanced visuals for a button part in one panel slot. The constructor
 * creates every instance through create, adding the plate, the bulb and the glass cover only when
 * the part asks for them, plus a shell and a cap chosen by style and cap colour. update places the
 * fixed pieces only on a full pass and hands glow and glass angle to their helpers on every call.
 * It then moves the cap down by the press amount, but only when that amount has changed.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPartRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;

import org.jetbrains.annotations.Nullable;

/**
 * Plate, shell, glass, bulb and cap. The cap slides with the press and is rewritten only when the
 * press changes.
 */
public final class ButtonPartVisual extends PanelPartVisual {
    /**
     * Copied from the part at build time so that matches can tell when the part no longer fits
     * these instances.
     */
    private final int body;
    private final int capColor;
    private final int style;
    private final int options;

    /// Null when the option is off.
    @Nullable
    private final TransformedInstance plate;
    private final TransformedInstance shell;
    private final TransformedInstance cap;
    @Nullable
    private final PanelBulbVisual bulb;
    @Nullable
    private final PanelGlassVisual glass;

    /// NaN equals nothing, so the first update always places the cap.
    private float lastPressed = Float.NaN;

    public ButtonPartVisual(VisualizationContext context, ButtonPart button) {
        super(context);

        this.body = button.body();
        this.capColor = button.capColor();
        this.style = button.style();
        this.options = button.shownOptions();

        var glassKind = button.glass();
        // A part without a glass kind gets no cover.
        this.glass = glassKind == null ? null : new PanelGlassVisual(this::create, glassKind);
        this.plate = PanelStyles.BUTTON.isOn(this.options, PanelStyles.BUTTON_PLATE)
            ? this.create(PanelModels.plate())
            : null;

        // The cap style decides whether the shell uses the big body model, and it gives the cap
        // partial, its sprite shift and the atlas strides.
        var capStyle = ButtonPartRenderer.capStyle(this.style);
        this.shell = this.create(capStyle.big() ? PanelModels.bigBody(this.body) : PanelModels.body(this.body));
        // Cap colours lie in a grid five cells wide. For example, colour 7 gives column 2 and row
        // 1, so the shift is strideX * 2 and strideY * 1.
        this.cap = this.create(ShiftedModels.shifted(
            capStyle.cap(), capStyle.shift(), capStyle.strideX() * (this.capColor % 5), capStyle.strideY() * (this.capColor / 5)
        ));
        this.bulb = PanelStyles.BUTTON.isOn(this.options, PanelStyles.BUTTON_LIGHT)
            ? new PanelBulbVisual(this::create, LoconauticsPartialModels.GAUGE_BULB)
            : null;
    }

    @Override
    public boolean matches(PanelPart part) {
        // Any other part type, or any change in body, cap colour, style or shown options, fails
        // the match.
        return part instanceof ButtonPart button
            && button.body() == this.body && button.capColor() == this.capColor
            && button.style() == this.style && button.shownOptions() == this.options;
    }

    @Override
    public void update(PanelBlockEntity panel, PanelSlot slot, PoseStack ms, float partialTick, int light, boolean full) {
        // The plate and shell never move, so only a full pass rewrites them.
        if (full) {
            if (this.plate != null) place(this.plate, ms, light);
            place(this.shell, ms, light);
        }
        // The bulb and glass each keep their own last value and skip work when it is unchanged.
        if (this.bulb != null) this.bulb.update(ms, light, panel.bulbGlow(slot, partialTick), full);
        if (this.glass != null) this.glass.update(ms, light, panel.glassAngle(slot), full);

        var pressed = panel.animation(slot).getValue(partialTick);
        // The press value is compared exactly. Because the stored value starts as NaN, the first
        // call always draws.
        if (!full && pressed == this.lastPressed) return;
        this.lastPressed = pressed;

        // The push and pop keep the press offset out of the caller's pose.
        ms.pushPose();
        // A full press of 1 sinks the cap 0.046875 of a block, which is three quarters of a
        // sixteenth.
        ms.translate(0.0F, -pressed * 0.046875F, 0.0F);
        place(this.cap, ms, light);
        ms.popPose();
    }
}
