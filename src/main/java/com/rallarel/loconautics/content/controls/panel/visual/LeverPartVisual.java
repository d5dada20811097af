/*
 * Builds and updates the instanced visuals for a lever part in one panel slot. The constructor
 * takes its partials and knob strides from the style's kit when there is one, and otherwise uses
 * the default handle, knob and strides with no base. It creates an optional plate and bulb, the
 * slim shell, and the handle and a colour-shifted knob. update places the static pieces only on a
 * full pass. It swings the handle and knob about one pivot whenever the animation fraction
 * changes, then updates the bulb in the unrotated pose.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Handle and knob rotate about one pivot; plate, body and base stay put. Uses the slim plate and
 * body.
 */
public final class LeverPartVisual extends PanelPartVisual {
    /**
     * These are kept so that matches can tell when options or colours need new instances.
     */
    private final int body;
    private final int knobColor;
    private final int style;
    private final int options;

    @Nullable
    private final TransformedInstance plate;
    private final TransformedInstance shell;
    @Nullable
    private final TransformedInstance base;
    private final TransformedInstance handle;
    private final TransformedInstance knob;
    @Nullable
    private final PanelBulbVisual bulb;

    /**
     * Starts as NaN so that the first update always places the handle and knob.
     */
    private float lastFraction = Float.NaN;

    public LeverPartVisual(VisualizationContext context, LeverPart lever) {
        super(context);

        this.body = lever.body();
        this.knobColor = lever.knobColor();
        this.style = lever.style();
        this.options = lever.shownOptions();

        /// A style kit may supply its own partials and knob strides; otherwise the defaults apply.
        var kit = PanelStyles.LEVER.get(this.style).kit();
        // Without a kit, partials is null, so the defaults below apply and no base is built.
        var partials = kit == null ? null : LoconauticsPartialModels.LEVER_STYLE_KITS.get(kit.name());
        // With no kit, both strides default to 5 atlas units per colour step.
        var knobStrideX = kit == null ? 5 : kit.knobStrideX();
        var knobStrideY = kit == null ? 5 : kit.knobStrideY();

        this.plate = PanelStyles.LEVER.isOn(this.options, PanelStyles.LEVER_PLATE) ? this.create(PanelModels.slimPlate()) : null;
        this.shell = this.create(PanelModels.slimBody(this.body));
        // A base is built only when the kit's partials supply one.
        this.base = partials == null || partials.base() == null ? null : this.create(ShiftedModels.plain(partials.base()));
        this.handle = this.create(ShiftedModels.plain(partials == null ? LoconauticsPartialModels.LEVER_HANDLE : partials.handle()));
        // Knob colours lie in a grid five cells wide. For example, colour 7 with the default
        // strides gives offsets 5 * 2 = 10 and 5 * 1 = 5.
        this.knob = this.create(ShiftedModels.shifted(
            partials == null ? LoconauticsPartialModels.LEVER_KNOB : partials.knob(),
            LoconauticsSpriteShifts.GAUGE_LEVER, knobStrideX * (this.knobColor % 5), knobStrideY * (this.knobColor / 5)
        ));
        this.bulb = PanelStyles.LEVER.isOn(this.options, PanelStyles.LEVER_LIGHT)
            ? new PanelBulbVisual(this::create, LoconauticsPartialModels.LEVER_BULB)
            : null;
    }

    @Override
    public boolean matches(PanelPart part) {
        // Another part type, or any change in body, knob colour, style or shown options, fails the
        // match.
        return part instanceof LeverPart lever
            && lever.body() == this.body && lever.knobColor() == this.knobColor
            && lever.style() == this.style && lever.shownOptions() == this.options;
    }

    @Override
    public void update(PanelBlockEntity panel, PanelSlot slot, PoseStack ms, float partialTick, int light, boolean full) {
        // The plate, shell and base do not move, so only a full pass rewrites them.
        if (full) {
            if (this.plate != null) place(this.plate, ms, light);
            place(this.shell, ms, light);
            if (this.base != null) place(this.base, ms, light);
        }

        var fraction = panel.animation(slot).getValue(partialTick);
        // The fraction is compared exactly, and a full pass always redraws the moving pieces.
        if (full || fraction != this.lastFraction) {
            this.lastFraction = fraction;

            ms.pushPose();
            // Moving to the pivot, rotating, and moving back turns the handle about (0.25,
            // 0.09375, 0.25) rather than the origin. Fraction 0 gives -55 degrees, 0.5 gives 0,
            // and 1 gives 55.
            ms.translate(0.25F, 0.09375F, 0.25F);
            ms.mulPose(Axis.XP.rotationDegrees(Mth.lerp(fraction, -55.0F, 55.0F)));
            ms.translate(-0.25F, -0.09375F, -0.25F);
            place(this.handle, ms, light);
            place(this.knob, ms, light);
            ms.popPose();
        }

        // The bulb runs after the pop, so it stays in the unrotated pose.
        if (this.bulb != null) this.bulb.update(ms, light, panel.bulbGlow(slot, partialTick), full);
    }
}
