/*
 * Client-side feedback loop that lowers smoke density when FPS falls and restores it once FPS
 * recovers. scale re-evaluates at most once per second, on the first call after a second has
 * passed, and otherwise returns the stored value.
 */
package com.rallarel.loconautics.foundation.smoke;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.foundation.particle.LateParticles;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SmokeGovernor {
    private static final long STEP_NANOS = 1_000_000_000L;

    private static final float MIN_SCALE = 0.25F;

    /**
     * Below this many late particles, low FPS is not blamed on smoke.
     */
    private static final int MIN_LIVE = 200;

    private static final float CUT = 0.85F;
    private static final float REGAIN = 1.10F;
    private static final float REGAIN_MARGIN = 1.25F;

    private static float scale = 1.0F;
    private static long lastStep;

    private SmokeGovernor() {}

    public static float scale() {
        // When disabled, scale is reset, so re-enabling starts from full density.
        if (!LoconauticsConfig.SMOKESTACK_ADAPTIVE.get()) {
            scale = 1.0F;
            return scale;
        }

        long now = System.nanoTime();

        if (now - lastStep >= STEP_NANOS) {
            lastStep = now;
            adjust();
        }

        return scale;
    }

    // Scales smoke down while below the target FPS and back up once comfortably above it.
    private static void adjust() {
        int target = LoconauticsConfig.SMOKESTACK_TARGET_FPS.get();
        int fps = Minecraft.getInstance().getFps();

        // Example: with target 60, FPS below 60 and over 200 live particles cuts scale by 15%
        // (1.0, 0.85, 0.7225, …, floored at 0.25). Above 75 it grows by 10% up to 1.0. Between 60
        // and 75 it holds.
        if (fps < target && LateParticles.liveCount() > MIN_LIVE) {
            scale = Math.max(MIN_SCALE, scale * CUT);
        } else if (fps > target * REGAIN_MARGIN) {
            scale = Math.min(1.0F, scale * REGAIN);
        }
    }
}
