package com.rallarel.loconautics.foundation.smoke;

/**
 * Smoke style: the parameters that decide how its particles move and look.
 */
public enum SmokeStyle {
    /**
     * The columns follow the constructor: startMin, startMax, endSize, lifetime, rise, riseFloor,
     * coolTicks, inherit, drag, turbulence, alpha, soot, fadeIn.
     */
    TRAIL(0.12F, 0.25F, 4.5F, 160, 0.30F, 0.05F, 26.0F, 0.75F, 0.900F, 0.016F, 0.60F, 0.50F, 0.07F),

    CHUFF(0.30F, 0.50F, 6.0F, 200, 0.30F, 0.05F, 26.0F, 0.75F, 0.900F, 0.016F, 0.85F, 0.45F, 0.07F),

    LEAK(0.06F, 0.12F, 1.1F, 90, 0.060F, 0.030F, 14.0F, 1.00F, 0.920F, 0.009F, 0.55F, 0.70F, 0.07F),

    /**
     * STEAM's drag of 0.82 halves the inherited drift in about 3.5 ticks, against about 6.6 ticks
     * for 0.90.
     */
    STEAM(0.06F, 0.12F, 1.7F, 50, 0.030F, 0.020F, 12.0F, 1.00F, 0.820F, 0.030F, 0.75F, 1.00F, 0.14F),

    EXHAUST(0.06F, 0.12F, 1.4F, 80, 0.050F, 0.025F, 12.0F, 1.00F, 0.920F, 0.012F, 0.28F, 0.95F, 0.10F);

    /** Random start size range: each particle rolls its own start size in startMin..startMax. */
    public final float startMin;
    public final float startMax;
    /**
     * End size is scaled by the options' scale and varied by ±15% per particle.
     */
    public final float endSize;
    /**
     * Base lifetime in ticks, before the random, scale and lift factors.
     */
    public final int lifetime;
    /** Initial and asymptotic buoyancy in blocks/tick. Buoyancy relaxes from {@code rise} to
     * {@code riseFloor} as the particle ages, so a plume opens fast and then coasts. */
    public final float rise;
    public final float riseFloor;
    /** Time constant (ticks) of that relaxation. */
    public final float coolTicks;
    /** Fraction of the spawner's velocity kept as the initial drift. */
    public final float inherit;
    /** Per-tick retention of the inherited drift. */
    public final float drag;
    /** Turbulence amplitude; it scales up as the particle ages. */
    public final float turbulence;
    /** Peak opacity. */
    public final float alpha;
    /** Starting colour multiplier, lightening to 1 over the lifetime; 1 = no soot. */
    public final float soot;
    /** Fraction of lifetime spent on the fade-in ramp. */
    public final float fadeIn;

    SmokeStyle(float startMin, float startMax, float endSize, int lifetime, float rise, float riseFloor, float coolTicks,
               float inherit, float drag, float turbulence, float alpha, float soot, float fadeIn) {
        this.startMin = startMin;
        this.startMax = startMax;
        this.endSize = endSize;
        this.lifetime = lifetime;
        this.rise = rise;
        this.riseFloor = riseFloor;
        this.coolTicks = coolTicks;
        this.inherit = inherit;
        this.drag = drag;
        this.turbulence = turbulence;
        this.alpha = alpha;
        this.soot = soot;
        this.fadeIn = fadeIn;
    }

    /**
     * floorMod wraps any id, negatives included: −1 gives EXHAUST. Reordering the constants
     * changes which id maps to which style.
     */
    public static SmokeStyle byId(int id) {
        SmokeStyle[] values = values();
        return values[Math.floorMod(id, values.length)];
    }
}
