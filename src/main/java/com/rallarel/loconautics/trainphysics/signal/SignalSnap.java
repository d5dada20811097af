package com.rallarel.loconautics.trainphysics.signal;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.station.StationLanding;

/**
 * Settles a train at its stop point before a signal, using the station
 * landing logic.
 */
public final class SignalSnap {
    /**
     * Same as the initial stopOffset, which stays mutable and is read when measuring signal gaps.
     */
    public static final double DEFAULT_STOP_OFFSET = 0.65;

    private SignalSnap() {}

    /** How far before a signal a train stops. */
    public static double stopOffset = DEFAULT_STOP_OFFSET;

    public static boolean canSnap(SableTrain train, double stopAt) {
        return StationLanding.canSnap(train, stopAt);
    }

    /** The train ran past the stop point by more than a small tolerance. */
    public static boolean wentPast(double gap) {
        // A negative gap means the train is beyond the stop point; the tolerance is 1/32 of a
        // block.
        return gap < -0.03125;
    }

    public static void snap(SableTrain train, double stopAt) {
        StationLanding.snapConsist(train, stopAt);
    }
}
