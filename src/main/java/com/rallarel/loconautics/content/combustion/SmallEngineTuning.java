package com.rallarel.loconautics.content.combustion;

import com.rallarel.loconautics.common.signal.SignalSpeed;

/** Everything the engine's speed, power and tandem rules are built from. */
public final class SmallEngineTuning {
    /** Its top speed in RPM. */
    public static final float TOP_RPM = 256f;
    /**
     * Equals TOP_RPM × SU_PER_RPM: 256 × 32 = 8192.
     */
    public static final float SU_PER_ENGINE = 8192f;
    /**
     * 2048 / (256 / 4) = 2048 / 64 = 32 SU per RPM.
     */
    public static final float SU_PER_RPM = 2048f / (TOP_RPM / 4f);
    public static final int MAX_TANDEM = 3;
    public static final int TANK_CAPACITY = 1000;
    public static final int OFF_SIGNAL = 15;
    /** One step below off: the slowest running signal. */
    public static final int SLOWEST_SIGNAL = 14;

    private SmallEngineTuning() {
    }

    /** Whether the signal holds the engine off. */
    public static boolean isOff(int signal) {
        return SignalSpeed.isOff(signal);
    }

    /** Share of top speed for the given signal. */
    public static float speedFraction(int signal) {
        return SignalSpeed.fraction(signal);
    }
}
