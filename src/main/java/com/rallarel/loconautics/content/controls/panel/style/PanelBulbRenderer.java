package com.rallarel.loconautics.content.controls.panel.style;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.render.RenderTypes;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/// The indicator lamp of a panel part, glowing with the part's output.
public final class PanelBulbRenderer {

    /// Glow above which the bulb renders lit.
    private static final float LIT_THRESHOLD = 0.125F;
    private static final float ADDITIVE_PEAK = 0.75F;

    private PanelBulbRenderer() {}

    /// The indicator's glow from the part's output fraction.
    public static float glowFor(float outputFraction) {
        // Any output above 0.01 gives at least 0.2, which is above LIT_THRESHOLD, so it renders
        // lit. Full output gives 0.2 + 0.55 = 0.75, the additive peak.
        return outputFraction <= .01F ? 0F : 0.2F + 0.55F * outputFraction;
    }

    public static boolean isLit(float glow) {
        return glow > LIT_THRESHOLD;
    }

    /// Brightness of the additive glow pass, peaking at a glow of 0.75.
    public static int additiveLevel(float glow) {
        // The curve is 1 - 2(g - 0.75)². Glow 0.75 gives 200, and glow 0.2 gives 1 - 2·0.3025 =
        // 0.395, so 79. Lit glow stays within 0.2..0.75 here, so the clamp's lower bound is not
        // reached.
        float curve = Mth.clamp(1.0F - 2.0F * (float) Math.pow(glow - ADDITIVE_PEAK, 2), -1F, 1F);
        return (int) (200F * curve);
    }

    /// Draws the translucent bulb, full-bright with an additive glow pass once lit.
    public static void render(PoseStack ms, MultiBufferSource buffers, int light, BlockState state, float glow, PartialModel bulb) {
        boolean lit = isLit(glow);
        // 15728880 is full block and sky light packed, so a lit bulb ignores world light.
        CachedBuffers.partial(bulb, state)
            .light(lit ? 15728880 : light)
            .renderInto(ms, buffers.getBuffer(RenderType.translucent()));
        if (lit) {
            int color = additiveLevel(glow);
            CachedBuffers.partial(bulb, state)
                .light(15728880)
                .color(color, color, color, 255)
                .renderInto(ms, buffers.getBuffer(RenderTypes.additive()));
        }
    }
}
