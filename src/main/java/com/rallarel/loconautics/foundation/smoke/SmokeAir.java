/*
 * Computes air movement for smoke. wind gives a slowly wandering direction and speed from game
 * time, height and rain. turbulence gives a per-position three-component vector that drifts over
 * time. Both sample one smoothed value noise with different seeds and offsets so their channels
 * vary independently. Both write into an array the caller supplies.
 */
package com.rallarel.loconautics.foundation.smoke;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public final class SmokeAir {
    private SmokeAir() {}

    /**
     * One noise lattice cell spans about 4.5 blocks (1 / 0.22).
     */
    private static final double NOISE_SCALE = 0.22;
    private static final double NOISE_TIME = 0.012;
    private static final double WIND_TIME = 0.0006;

    private static final float WIND_MIN = 0.004F;
    private static final float WIND_MAX = 0.014F;

    public static void wind(Level level, double y, float[] out) {
        double t = level.getGameTime() * WIND_TIME;
        // Noise in [0, 1] times 4π, so the direction sweeps up to two full turns across the noise
        // range.
        double angle = noise(t, 3.7, 0.0, 0.0) * (float) (Math.PI * 2.0) * 2.0;
        double gust = noise(t * 6.0, 9.1, 0.0, 0.0);

        // Example: y = 64 gives 0.7 and y = 94 gives 1.0; clamped to 0.5 at y ≤ 44 and 1.6 at y ≥
        // 154.
        double altitude = Mth.clamp(0.7 + (y - 64.0) * 0.01, 0.5, 1.6);
        // Rain level 0 to 1 raises speed by up to 60%.
        double rain = 1.0 + level.getRainLevel(1.0F) * 0.6;

        // Example: gust 0.5 at y = 64 in clear weather gives 0.009 × 0.7 = 0.0063.
        double speed = Mth.lerp(gust, WIND_MIN, WIND_MAX) * altitude * rain;

        // out must hold at least two elements.
        out[0] = (float) (Math.cos(angle) * speed);
        out[1] = (float) (Math.sin(angle) * speed);
    }

    public static void turbulence(Level level, double x, double y, double z, float[] out) {
        double t = level.getGameTime() * NOISE_TIME;

        double sx = x * NOISE_SCALE;
        double sy = y * NOISE_SCALE;
        double sz = z * NOISE_SCALE;

        // Each axis scrolls through time along its own axis with its own seed; results are
        // remapped from [0, 1] to [-1, 1].
        out[0] = (float) (noise(sx + t, sy, sz, 11.0) * 2.0 - 1.0);
        out[1] = (float) (noise(sx, sy + t, sz, 23.0) * 2.0 - 1.0);
        out[2] = (float) (noise(sx, sy, sz + t, 37.0) * 2.0 - 1.0);
    }

    // Smoothed value noise in [0, 1].
    private static double noise(double x, double y, double z, double seed) {
        int xi = Mth.floor(x);
        int yi = Mth.floor(y);
        int zi = Mth.floor(z);

        double fx = fade(x - xi);
        double fy = fade(y - yi);
        double fz = fade(z - zi);

        // The seed is truncated to an int before hashing.
        int s = (int) seed;

        double c000 = hash(xi,     yi,     zi,     s);
        double c100 = hash(xi + 1, yi,     zi,     s);
        double c010 = hash(xi,     yi + 1, zi,     s);
        double c110 = hash(xi + 1, yi + 1, zi,     s);
        double c001 = hash(xi,     yi,     zi + 1, s);
        double c101 = hash(xi + 1, yi,     zi + 1, s);
        double c011 = hash(xi,     yi + 1, zi + 1, s);
        double c111 = hash(xi + 1, yi + 1, zi + 1, s);

        // Trilinear blend of the eight corner values, using the faded fractions as weights.
        double x00 = Mth.lerp(fx, c000, c100);
        double x10 = Mth.lerp(fx, c010, c110);
        double x01 = Mth.lerp(fx, c001, c101);
        double x11 = Mth.lerp(fx, c011, c111);

        return Mth.lerp(fz, Mth.lerp(fy, x00, x10), Mth.lerp(fy, x01, x11));
    }

    /**
     * 6t⁵ − 15t⁴ + 10t³: maps 0→0, 0.5→0.5, 1→1, with flat slope at both ends so lattice edges
     * don't show.
     */
    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    /**
     * Mixes the coordinates and seed with wrapping int arithmetic, then keeps the low 24 bits over
     * 2²⁴, giving a value in [0, 1).
     */
    private static double hash(int x, int y, int z, int seed) {
        int h = x * 374761393 + y * 668265263 + z * 1274126177 + seed * 362437;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;

        return (h & 0x00FF_FFFF) / 16_777_216.0;
    }
}
