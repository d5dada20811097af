package com.rallarel.loconautics.trainphysics.signal;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBoundary;

import net.createmod.catnip.data.Couple;

/**
 * Signal queries for physics trains: whether a train is held at a red
 * signal, and how far it is to the next signal ahead.
 */
public final class TrainSignalAccessor {
    /** How far along the track signals are scanned for. */
    public static final double QUERY_RANGE = 256.0;

    private TrainSignalAccessor() {}

    /** Whether the train is currently held at a red signal. */
    public static boolean isHeldAtRed(SableTrain train) {
        return TrainSignals.isHeld(train.id());
    }

    /**
     * The direction to scan in: moving direction while moving, target
     * direction while starting from rest, NaN when there is no intent
     * (an idle train scans both ways instead).
     */
    private static double travelDirection(SableTrain train) {
        double speed = train.speed();
        double target = train.targetSpeed();
        // Moving speed wins over target speed. Below both thresholds the train counts as idle.
        if (Math.abs(speed) > 0.0001) return Math.signum(speed);
        if (Math.abs(target) > 1.0E-6) return Math.signum(target);
        return Double.NaN;
    }

    private static double nearer(double a, double b) {
        // Math.min would return NaN if either side were NaN, so a missing side yields the other.
        if (Double.isNaN(a)) return b;
        if (Double.isNaN(b)) return a;
        return Math.min(a, b);
    }

    /**
     * The distance to the first red signal in the travel direction, or the
     * nearer of both directions for an idle train; NaN when none is found.
     */
    public static double gapToRed(SableTrain train) {
        double direction = travelDirection(train);
        if (!Double.isNaN(direction)) {
            return TrainSignals.gapToRed(train, direction, QUERY_RANGE);
        }
        return nearer(
            TrainSignals.gapToRed(train, 1, QUERY_RANGE),
            TrainSignals.gapToRed(train, -1, QUERY_RANGE));
    }

    /** The nearest signal of either kind ahead, with the side it is read from. */
    public record SignalAhead(
        SignalBoundary signal, boolean primary, double distance) {}

    /** The distance to the nearest signal of either kind, or NaN when none. */
    public static double gapToAnySignal(SableTrain train) {
        SignalAhead ahead = nextSignal(train);
        return ahead == null ? Double.NaN : ahead.distance();
    }

    /**
     * The nearest signal of either kind. While moving only the travel
     * direction is scanned; with no intent both are scanned and the nearer
     * kept.
     */
    public static SignalAhead nextSignal(SableTrain train) {
        double direction = travelDirection(train);
        if (!Double.isNaN(direction)) {
            return scanAny(train, direction, QUERY_RANGE);
        }
        return nearer(
            scanAny(train, 1, QUERY_RANGE),
            scanAny(train, -1, QUERY_RANGE));
    }

    private static SignalAhead nearer(SignalAhead a, SignalAhead b) {
        if (a == null) return b;
        if (b == null) return a;
        // On equal distances the first argument, the forward scan, is kept.
        return a.distance() <= b.distance() ? a : b;
    }

    /** Walks a copy of the nose point along the graph and records the first signal met. */
    private static SignalAhead scanAny(
        SableTrain train,
        double direction,
        double range) {
        // Physics and derailed trains are not scanned and report no signal.
        if (train.isDerailed() || train.isPhysics() || train.car() == null) {
            return null;
        }
        RailCarriage car = train.car().carriage();
        TrackGraph graph = car == null ? null : car.graph();
        TravellingPoint nose = TrainStations.nosePoint(train);
        if (graph == null || nose == null || nose.edge == null) {
            return null;
        }
        // Travels a copy so the train's own nose point is never moved by the scan.
        TravellingPoint probe = new TravellingPoint(
            nose.node1, nose.node2, nose.edge, nose.position, nose.upsideDown);
        // Single-slot holder, because the lambda cannot assign a local.
        SignalAhead[] out = new SignalAhead[1];
        TravellingPoint.IEdgePointListener listener = (distance, hit) -> {
            if (!(hit.getFirst() instanceof SignalBoundary signal)) {
                return false; // not for us, keep walking
            }
            return capture(signal, hit.getSecond(), distance, out);
        };
        // Distance is signed. A direction of -1 with range 256 walks 256 blocks backward.
        probe.travel(
            graph,
            direction * range,
            probe.steer(TravellingPoint.SteerDirection.NONE, car.upNormal()),
            listener,
            probe.ignoreTurns(),
            probe.ignorePortals());
        return out[0];
    }

    private static boolean capture(
        SignalBoundary signal,
        Couple<TrackNode> at,
        double distance,
        SignalAhead[] out) {
        // The reported gap is to the stop point, not the signal. A signal 10 blocks behind gives
        // |-10| - 0.65 = 9.35, which turns negative inside the offset.
        out[0] = new SignalAhead(
            signal, signal.isPrimary(at.getSecond()),
            Math.abs(distance) - SignalSnap.stopOffset);
        return true; // the first signal decides
    }
}
