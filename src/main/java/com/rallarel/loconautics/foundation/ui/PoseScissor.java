package com.rallarel.loconautics.foundation.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Pose-aware scissor: maps an authored-space rect through the current PoseStack, so the clip still
 * lands in the right place under a scaled or translated pose.
 */
@OnlyIn(Dist.CLIENT)
public final class PoseScissor {
    private PoseScissor() {}

    public static void enable(GuiGraphics g, int minX, int minY, int maxX, int maxY) {
        // Only the two corners are mapped, so this holds for scale and translation, and the rect
        // stays axis-aligned.
        Matrix4f m = g.pose().last().pose();
        Vector3f tl = m.transformPosition(minX, minY, 0, new Vector3f());
        Vector3f br = m.transformPosition(maxX, maxY, 0, new Vector3f());
        // Min is floored and max is ceiled so the clip covers partial pixels: 10.4..20.6 becomes
        // 10..21.
        g.enableScissor((int) Math.floor(tl.x), (int) Math.floor(tl.y), (int) Math.ceil(br.x), (int) Math.ceil(br.y));
    }
}
