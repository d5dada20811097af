/*
 * Maps a signal level to a speed fraction, where levels at or above OFF_SIGNAL mean stopped or a
 * banked fallback.
 */
package com.rallarel.loconautics.common.signal;

public final class SignalSpeed {
    public static final int OFF_SIGNAL = 15;
    private static final int SPEED_STEPS = 16;

    private SignalSpeed() {}

    public static boolean isOff(int signal) {
        return signal >= OFF_SIGNAL;
    }

    public static float fraction(int signal) {
        // Negative levels clamp to 0, so 0 gives 1.0, 8 gives 0.5 and 14 gives 0.125.
        return isOff(signal) ? 0F : (SPEED_STEPS - Math.max(0, signal)) / (float) SPEED_STEPS;
    }

    public static float fractionWithBank(int signal, float banked) {
        return isOff(signal) ? banked : fraction(signal);
    }
}
