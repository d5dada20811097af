package com.rallarel.loconautics.trainphysics.drive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure axle-gearing math: turns the stress capacity a machinery network has left over into a
 * geared drive ratio per engine.
 */
public final class AxleGearing {

    /** Highest gear; the full ratio ceiling is only reached here. */
    public static final int MAX_GEAR = 15;

    /** Machinery RPM of full drive. */
    public static final double FULL_RPM = 256.0;

    /** Fraction of the free stress capacity the top ratio may use. */
    static final double HEADROOM_FILL = 0.95;

    private AxleGearing() {}

    /**
     * One driven engine's load on the network: the {@code network} it draws from, the shared
     * {@code capacity}, the {@code networkStress} in use, its own {@code ownStress}, its axle
     * {@code impact} and its {@code gear} selection.
     */
    public record Load(Long network, double capacity, double networkStress,
                       double ownStress, double impact, int gear) {}

    /** The resolved gearing: a {@code ratio} and the ceiling it interpolates to. */
    public record Gearing(double ratio, double maxRatio) {
        public static final Gearing DIRECT = new Gearing(1.0, 1.0);
    }

    /**
     * Axle stress an engine adds: base plus mass share over the divisor plus slope stress, scaled by
     * {@code opposedFactor}. Never negative; non-finite results become 0.
     */
    public static double stressImpact(double base, double massShare, double massDivisor, double slopeStress,
                                      double opposedFactor) {
        // The divisor is floored at 1e-9 to avoid dividing by zero. The finite check turns NaN or
        // infinite input into 0.
        double impact = (base + massShare / Math.max(1e-9, massDivisor) + slopeStress) * opposedFactor;
        return Double.isFinite(impact) ? Math.max(0.0, impact) : 0.0;
    }

    /**
     * Highest machinery ratio an engine may use, clamped to {@code [1, configuredMax]}.
     *
     * @param capacity      the network's stress capacity
     * @param otherStress   stress the rest of the network uses
     * @param fullStress    stress the network's engines add at full machinery RPM
     * @param speedPerSu    scale applied to the free capacity
     * @param configuredMax upper bound for the ratio
     */
    public static double maxRatio(double capacity, double otherStress, double fullStress,
                                  double speedPerSu, double configuredMax) {
        // A non-finite configured max collapses to 1. Values below 1 are raised to 1.
        double ceiling = Double.isFinite(configuredMax) ? Math.max(1.0, configuredMax) : 1.0;
        // Negative other stress counts as zero, so it cannot inflate free capacity.
        double available = capacity - Math.max(0.0, otherStress);
        // The negated comparisons also send NaN here. With no free capacity, drive is direct.
        if (!(available > 0) || !(speedPerSu > 0)) return 1.0;
        // With no engine stress there is nothing to limit, so the full ceiling applies.
        if (!(fullStress > 1e-9)) return ceiling;
        // E.g. capacity 1000, other 200, full stress 256, speedPerSu 1 gives 0.95 * 800 / 256 ≈
        // 2.97.
        double max = speedPerSu * HEADROOM_FILL * available / fullStress;
        return Double.isFinite(max) ? Math.max(1.0, Math.min(ceiling, max)) : ceiling;
    }

    /** Machinery ratio of {@code gear} within {@code [1, max]}, interpolated geometrically: 1 at gear 0,
     *  {@code max} at {@link #MAX_GEAR}. */
    public static double gearRatio(int gear, double max) {
        if (gear <= 0 || !(max > 1.0)) return 1.0;
        // Gears above MAX_GEAR act as MAX_GEAR. E.g. max 8, gear 5 gives 8^(1/3) = 2.
        return Math.pow(max, Math.min(gear, MAX_GEAR) / (double) MAX_GEAR);
    }

    /**
     * Geared ratio for every load, in parallel with {@code loads}. Loads without a network drive
     * directly; the others share their network's free capacity, with their own stress excluded.
     */
    public static Gearing[] solve(List<Load> loads, double speedPerSu, double configuredMax) {
        Map<Long, double[]> stressByNetwork = new HashMap<>();
        for (Load load : loads) if (load.network() != null) {
            // sums[0] is the network's engine stress at full RPM. sums[1] is their current own
            // stress.
            double[] sums = stressByNetwork.computeIfAbsent(load.network(), n -> new double[2]);
            sums[0] += load.impact() * FULL_RPM;
            sums[1] += Math.max(0.0, load.ownStress());
        }
        Gearing[] out = new Gearing[loads.size()];
        for (int i = 0; i < loads.size(); i++) {
            Load load = loads.get(i);
            if (load.network() == null) {
                out[i] = Gearing.DIRECT;
                continue;
            }
            double[] sums = stressByNetwork.get(load.network());
            // Every engine's own stress on the network is removed, so engines sharing a network do
            // not count each other as foreign load.
            double othersStress = load.networkStress() - sums[1];
            double max = maxRatio(load.capacity(), othersStress, sums[0], speedPerSu, configuredMax);
            out[i] = new Gearing(gearRatio(load.gear(), max), max);
        }
        return out;
    }

    /**
     * Geared forward speed of one driven wheel at machinery RPM {@code rpm}, scaling linearly
     * down to zero at rest.
     *
     * @param baselineAtFullRpm the speed at full RPM and ratio 1
     * @param ratio             current ratio
     * @param rpm               current machinery RPM
     */
    public static double gearedSpeed(double baselineAtFullRpm, double ratio, double rpm) {
        // E.g. baseline 10, ratio 2, rpm 128 gives 10.
        return baselineAtFullRpm * ratio * rpm / FULL_RPM;
    }

    /**
     * Ratio that brings {@code lowReadout} up to {@code target}, never below 1. Returns 1.0 when the
     * baseline is not positive or the target is not finite.
     */
    public static double ceilingRatio(double lowReadout, double target) {
        // The negated comparison also rejects NaN. E.g. readout 20, target 50 gives 2.5.
        if (!(lowReadout > 1e-9) || !Double.isFinite(target)) return 1.0;
        return Math.max(1.0, target / lowReadout);
    }

    /**
     * Effective ceiling for driven-wheel speeds: {@code safety} when {@code cap} is negative, else
     * {@code cap}; additionally capped at {@code createTop} when {@code pinCreate} is set.
     */
    public static double speedCeiling(double cap, double safety, boolean pinCreate, double createTop) {
        // A negative cap means no cap, so the safety speed applies.
        double speed = cap < 0 ? safety : cap;
        return pinCreate ? Math.min(speed, createTop) : speed;
    }
}
