package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.config.LoconauticsConfig;

/**
 * Axle stress impact a driven engine adds to its machinery network, from its mass share and the
 * slope it stands on.
 */
public final class AxleImpact {

    /** Divides the mass share into stress units. */
    public static final double MASS_DIVISOR = 10.0;

    /** Stress every engine adds regardless of load. */
    public static final double BASE_IMPACT = 1.0;

    /** Extra stress per degree of slope, when slope effects are enabled. */
    public static final double SLOPE_STRESS_PER_DEGREE = 0.5;

    private AxleImpact() {}

    /**
     * @param massShare     the engine's share of the train's mass
     * @param slopeAngleDeg slope angle in degrees
     * @param opposed       whether the engine drives against travel
     */
    public static double of(double massShare, double slopeAngleDeg, boolean opposed) {
        // Slope stress applies only when slope effects are enabled. E.g. mass share 50 on a 10°
        // slope gives 1 + 5 + 5 = 11 unopposed.
        double slope = LoconauticsConfig.SLOPE_EFFECTS_ENABLED.get() ? SLOPE_STRESS_PER_DEGREE * slopeAngleDeg : 0.0;
        // Opposed engines are scaled by the configured factor. A negative total is floored at 0.
        return AxleGearing.stressImpact(BASE_IMPACT, massShare, MASS_DIVISOR, slope,
                opposed ? LoconauticsConfig.OPPOSED_STRESS_FACTOR.get() : 1.0);
    }
}
