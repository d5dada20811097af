package com.rallarel.loconautics.foundation.debug;

import com.rallarel.loconautics.config.DiagnosticsConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/**
 * On-world tick HUD: the real tick rate (TPS), tick-to-tick gap and tick work, followed by FPS and a
 * smoothed frame time. Shown only with debug output enabled, in a singleplayer world, and while the
 * GUI is not hidden.
 */
public final class TickMeterHud {
    /**
     * Render layer for the HUD. It draws nothing unless the checks in render pass.
     */
    public static final LayeredDraw.Layer OVERLAY = TickMeterHud::render;

    private static final int MARGIN = 2;
    private static final int GREEN = 0xFF55FF55;
    private static final int YELLOW = 0xFFFFFF55;
    private static final int RED = 0xFFFF5555;
    private static final double FRAME_SMOOTHING = 0.05; // per render frame
    private static double smoothFrameMs;

    private TickMeterHud() {
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // TickMeter's values come from the integrated server in this same JVM, so the line only
        // means something in singleplayer.
        if (!DiagnosticsConfig.debugOutput()
                || mc.level == null
                || mc.getSingleplayerServer() == null
                || mc.options.hideGui) {
            return;
        }
        double gap = TickMeter.gapMs();
        // Same thresholds as the slow-tick log: under 55 ms green, 55 to 100 ms yellow, 100 ms and
        // above red.
        int color = gap < TickMeter.YELLOW_GAP_MS ? GREEN : gap < TickMeter.RED_GAP_MS ? YELLOW : RED;
        // Exponentially smoothed frame time, so the line doesn't flicker frame to frame.
        double frameMs = mc.getFrameTimeNs() / 1_000_000d;
        // Each frame moves 5% toward the new value. Starting from 0, a steady 16.7 ms reaches
        // about 64% of it after 20 frames.
        smoothFrameMs += (frameMs - smoothFrameMs) * FRAME_SMOOTHING;

        String text = String.format("TPS %.1f  gap %.1f ms  tick %.1f ms | FPS %d  frame %.1f ms",
                TickMeter.tps(), gap, TickMeter.workMs(), mc.getFps(), smoothFrameMs);
        g.drawString(mc.font, text, MARGIN, MARGIN, color, true);
    }
}
