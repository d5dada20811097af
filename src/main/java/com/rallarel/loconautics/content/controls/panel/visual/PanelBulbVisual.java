package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.content.controls.panel.style.PanelBulbRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.function.Function;

import net.minecraft.util.Mth;

/**
 * A part's indicator bulb: a glass instance plus an additive glow drawn while lit.
 */
public final class PanelBulbVisual {
    private final TransformedInstance glass;
    private final TransformedInstance glow;

    /// -1 marks unlit; a lit level is clamped to 0..255.
    private boolean lastLit;
    /**
     * The starting pair (false, -1) already equals an unlit state, so an unlit bulb is first
     * written only on a full update.
     */
    private int lastLevel = -1;

    public PanelBulbVisual(Function<Model, TransformedInstance> factory, PartialModel bulb) {
        this.glass = factory.apply(ShiftedModels.plain(bulb));
        /// Built once; hidden with a zero transform rather than deleted.
        this.glow = factory.apply(ShiftedModels.withTransparency(bulb, Transparency.ADDITIVE));
    }

    public void update(PoseStack ms, int light, float bulbGlow, boolean full) {
        var amount = PanelBulbRenderer.glowFor(bulbGlow);
        var lit = PanelBulbRenderer.isLit(amount);
        // An unlit bulb gets -1, which no clamped lit level can equal.
        var level = lit ? Mth.clamp(PanelBulbRenderer.additiveLevel(amount), 0, 255) : -1;

        if (!full && lit == this.lastLit && level == this.lastLevel) return;
        this.lastLit = lit;
        this.lastLevel = level;

        /// A lit bulb draws its glass at full brightness.
        PanelPartVisual.place(this.glass, ms, lit ? 15728880 : light);

        if (lit) {
            this.glow.setTransform(ms);
            this.glow.light(15728880);
            /// The glow strength goes in the colour channels; alpha stays opaque.
            this.glow.color(level, level, level, 255);
        } else {
            // A zero transform hides the glow but keeps the instance for the next time the bulb
            // lights.
            this.glow.setZeroTransform();
        }
        // Both branches changed the glow, so it is marked in either case.
        this.glow.setChanged();
    }
}
