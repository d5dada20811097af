package com.rallarel.loconautics.trainphysics.station;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.debug.GhostConsistTrace;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.TrainBrakes;
import com.rallarel.loconautics.trainphysics.drive.TrainPropulsion;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Approach speeds, braking figures and the final snap for trains landing at a station.
 */
public final class StationLanding {
    /** Lower bound on the planning deceleration, in blocks per tick per tick. */
    public static final double DECELERATION = 0.003;
    /** Gap at which the approach switches from the stopping curve to the proportional creep. */
    public static final double LANDING_RANGE = 0.5;
    /** The slowest a train rolls while still far out, in blocks per tick. */
    public static final double COARSE_CRAWL = 0.05;
    /** Proportional gain that bleeds off the last part of the gap. */
    public static final double LANDING_GAIN = 0.1;
    /** The least crawl with any distance left, so a train always walks in rather than stalling short. */
    public static final double LANDING_MIN = 0.008;
    public static final double PARK_SPEED = 0.03;
    public static final double SNAP_SPEED = 0.01;
    /** The furthest a wheel may be from the mark and still read as on it. */
    public static final double WHEEL_TOUCH_REACH = 0.5;
    /** Size of one snap step along the rail. */
    private static final double SNAP_STEP = 0.5;
    /** Corrective snap passes; each re-measures the wheel after the last move. */
    private static final int SNAP_PASSES = 3;
    /** Remaining gap below which the snap stops correcting. */
    private static final double SNAP_EPSILON = 0.01;
    /** Distance along the rail used to measure the direction of travel at the nose. */
    private static final double SNAP_PROBE = 0.25;
    /** Largest gap a snap will move; anything beyond is refused. */
    private static final double MAX_SNAP_GAP = 64.0;
    public static final double DEFAULT_PARK_OFFSET = -0.586;
    /** Adjustable park offset; starts at {@link #DEFAULT_PARK_OFFSET}. */
    public static double parkOffset = DEFAULT_PARK_OFFSET;
    /** The furthest remaining gap within which a snap is allowed. */
    public static final double SNAP_REACH = 1 / 32.0;

    public static final double APPROACH_MARGIN = 0.6;

    /** Share of the brake limit used for planning and for the gentle approach. */
    private static final double GENTLE_DECEL_SCALE = 0.6;

    /**
     * The speed this train may still carry toward the mark it is approaching.
     *
     * @param gap blocks left before the mark
     */
    public static double approachSpeed(SableTrain train, double gap) {
        return approachSpeed(train, gap, decelerationFor(train));
    }

    /**
     * Same approach curve as {@link #approachSpeed(SableTrain, double)}, with the deceleration
     * scaled down by {@link #GENTLE_DECEL_SCALE}.
     */
    public static double gentleApproachSpeed(SableTrain train, double gap) {
        return approachSpeed(train, gap, decelerationFor(train) * GENTLE_DECEL_SCALE);
    }

    /** Shared shape of both approach curves; only the deceleration differs. */
    private static double approachSpeed(SableTrain train, double gap, double deceleration) {
        // The stopping curve applies only while the gap exceeds LANDING_RANGE; a gap of exactly
        // 0.5 already takes the creep branch. On the curve the result never drops below
        // COARSE_CRAWL, so the train stays at 0.05 or more until it is inside the landing range.
        if (gap > LANDING_RANGE) {
            // The fastest speed that can still stop within the gap, capped at the geared top speed.
            double v = Math.min(Math.sqrt(2.0 * deceleration * gap), TrainPropulsion.gearedTopBpt(train));
            return Math.max(v, COARSE_CRAWL);
        }
        // Inside the landing range: proportional creep clamped between LANDING_MIN and COARSE_CRAWL.
        return Math.max(LANDING_MIN, Math.min(gap * LANDING_GAIN, COARSE_CRAWL));
    }

    /**
     * The deceleration used for planning: a share of the brake limit, floored at
     * {@link #DECELERATION} but never above the brake limit itself.
     */
    public static double decelerationFor(SableTrain train) {
        double brake = brakeLimitBpt2();
        // Brake limit 0.01 gives 0.006, and 0.004 gives the 0.003 floor. Below 0.003 the brake
        // limit itself wins, because the planning figure never exceeds it.
        return Math.min(brake, Math.max(DECELERATION, brake * GENTLE_DECEL_SCALE));
    }

    /** Distance needed to stop from the current speed at the full brake limit. */
    public static double hardStopDistance(SableTrain train) {
        double v = Math.abs(train.speed());
        // v² / 2a. At speed 0.2 and limit 0.01 the train needs 2 blocks. The 1e-6 floor on the
        // limit keeps the divisor positive.
        return v * v / (2 * brakeLimitBpt2());
    }

    /** The full brake limit, in blocks per tick per tick. */
    public static double emergencyDecel() {
        return brakeLimitBpt2();
    }

    /** Brake limit scaled from per-second squared to per-tick squared (20 ticks per second). */
    private static double brakeLimitBpt2() {
        // Multiplying by (1/20)² converts per second² to per tick². A limit of 4 blocks/s² becomes
        // 0.01 blocks/tick².
        return Math.max(1e-6, TrainPropulsion.brakeDecelLimit() * (0.05 * 0.05));
    }

    /**
     * Throttle notches (out of 15) needed to reach the given speed, or 0 when the train is
     * already at least that fast or has no top speed.
     */
    public static int powerNotches(SableTrain train, double metres) {
        double top = TrainPropulsion.gearedTopBpt(train);
        // Speed is compared by magnitude, so a train rolling backwards faster than the target also
        // gets 0 notches.
        if (top <= 0.0 || Math.abs(train.speed()) >= metres) {
            return 0;
        }
        // Target 0.1 with a top speed of 0.5 gives round(3) = 3 notches. Any target that asks for
        // power gets at least one notch.
        return Math.max(1, (int) Math.round(15.0 * metres / top));
    }

    /** True when the signed error has moved to the other side of the given sign; a sign of 0 never counts. */
    public static boolean wentPast(double signedError, int sign) {
        return sign != 0 && signedError * sign < 0;
    }

    /** Whether the remaining gap is close enough, given the current speed, to finish with a snap. */
    public static boolean canSnap(SableTrain train, double gap) {
        double speed = Math.abs(train.speed());
        // Still rolling toward a gap beyond snap reach: let it come in on its own.
        if (gap > SNAP_REACH && gap > speed && speed > SNAP_SPEED) {
            return false;
        }
        // This is the gap left after one more tick at the current speed. Gap 0.04 at speed 0.01
        // leaves 0.03, under 1/32, so the snap is allowed.
        return gap - speed < SNAP_REACH;
    }

    /** True when a wheel is within {@link #WHEEL_TOUCH_REACH} of the mark. */
    public static boolean wheelOnMark(double gap) {
        return Math.abs(gap) <= WHEEL_TOUCH_REACH;
    }

    /** Moves the consist by the signed gap; gaps within {@link #WHEEL_TOUCH_REACH} count as zero. */
    public static void snapConsist(SableTrain train, double signedGap) {
        snapConsist(train, signedGap, WHEEL_TOUCH_REACH);
    }

    /** Moves the consist by the signed gap measured at its nose; gaps within {@code keepReach} count as zero. */
    public static void snapConsist(SableTrain train, double signedGap, double keepReach) {
        snapConsist(train, ConsistNose.of(train), signedGap, keepReach);
    }

    /**
     * Moves the consist by the signed gap measured at the given end, re-measuring that end's
     * wheel after each pass and correcting the remainder.
     */
    public static void snapConsist(SableTrain train, ConsistNose.Nose end, double signedGap, double keepReach) {
        // A zeroed gap still runs a pass, so the consist is stopped and braked in place.
        if (Math.abs(signedGap) <= keepReach) {
            signedGap = 0.0;
        }
        double remaining = signedGap;
        // Converts the gap, measured in the nose's frame, into the direction the consist is moved
        // in.
        int flip = ConsistNose.frameFlip(train, end);
        for (int pass = 0; pass < SNAP_PASSES; pass++) {
            // Direction and start point are taken before the move, so the correction counts only
            // this pass's displacement.
            final Vec3 forward = gapForward(end);
            Vec3 from = noseWheel(end);
            double asked = remaining;
            applyConsist(train, remaining * flip);
            Vec3 landed = noseWheel(end);
            // The move has already happened by this point. When the wheel cannot be measured, the
            // first pass stands uncorrected and there are no further passes.
            if (forward == null || from == null || landed == null) {
                break;
            }
            // Subtract how far the wheel actually moved along the rail.
            remaining -= landed.subtract(from).dot(forward);
            if (Math.abs(remaining) <= SNAP_EPSILON) {
                break;
            }
            // A remainder that has become non-finite or larger than MAX_SNAP_GAP stops the
            // correction and is not applied.
            if (!Double.isFinite(remaining) || Math.abs(remaining) > MAX_SNAP_GAP) {
                LoconauticsConstants.LOGGER.warn("[snapguard] train {} snap left {} blocks after pass {}, dropped",
                        LogFormat.shortId(train.id()), remaining, pass);
                break;
            }
        }
    }

    /**
     * Snaps the lead, then moves every coupled carriage by the same gap, reversed for carriages
     * facing the other way. Ghost carriages are only moved when the lead is a ghost.
     */
    private static void applyConsist(SableTrain train, double signedGap) {
        applySnap(train, signedGap);
        final ServerLevel level = train.level();
        final UUID myId = train.car() == null ? null : train.car().subLevelId();
        if (level == null || myId == null) {
            return;
        }
        Vec3 leadForward = SableTrainDriver.scheduleDriveTangent(train);
        // A ghost lead uses its cached consist instead of the live coupling.
        for (UUID id : train.isGhost() ? train.consistCache() : TrainConsist.connectedThisTick(level, myId)) {
            if (id.equals(myId)) {
                continue;
            }
            final SableTrain other = SableTrainRegistry.bySubLevel(id);
            if (other == null || other.isDerailed() || other.car() == null) {
                continue;
            }
            // A live lead never drags ghost carriages, though a ghost lead does move its ghost
            // mates.
            if (other.isGhost() && !train.isGhost()) {
                continue;
            }
            Vec3 forward = SableTrainDriver.scheduleDriveTangent(other);
            // A carriage whose tangent opposes the lead's gets the negated gap. Without either
            // tangent, it is assumed to face the same way.
            double sense = leadForward == null || forward == null
                    ? 1.0
                    : forward.dot(leadForward) >= 0.0 ? 1.0 : -1.0;
            if (other.isGhost()) {
                // Ghost mates are moved along the rail and stopped, without touching brakes or sub-level motion.
                advanceInSteps(other.car(), signedGap * sense);
                other.setSpeed(0.0);
                other.setTargetSpeed(0.0);
                continue;
            }
            applySnap(other, signedGap * sense);
        }
    }

    /** Moves a single train by the gap, stops it and holds the brakes. */
    public static void applySnap(SableTrain train, double signedGap) {
        GhostConsistTrace.noteSnap(train, signedGap);
        // The car is moved along the rail before its sub-level motion and speeds are cleared, and
        // the brakes are set last.
        advanceInSteps(train.car(), signedGap);
        killMotion(train);
        train.setSpeed(0.0);
        train.setTargetSpeed(0.0);
        TrainBrakes.holdSoft(train);
    }

    /**
     * Advances the car along the rail in steps of at most {@link #SNAP_STEP}; a non-finite gap
     * or one beyond {@link #MAX_SNAP_GAP} is refused.
     */
    private static void advanceInSteps(SableTrain.Car car, double gap) {
        if (!Double.isFinite(gap) || Math.abs(gap) > MAX_SNAP_GAP) {
            LoconauticsConstants.LOGGER.warn("[snapguard] snap of {} blocks refused", gap);
            return;
        }
        double left = gap;
        // The strict comparison makes a remainder of exactly 0.5 go in the final call. A gap of
        // 1.3 becomes 0.5, 0.5, then 0.3.
        while (Math.abs(left) > SNAP_STEP) {
            double step = Math.copySign(SNAP_STEP, left);
            TrainRailAdvance.advanceRail(car, step);
            left -= step;
        }
        // This call is made even when the remainder is 0, including for a zero gap.
        TrainRailAdvance.advanceRail(car, left);
    }

    /** Unit vector along the rail at the end's wheel, or null if it cannot be measured. */
    private static Vec3 gapForward(ConsistNose.Nose end) {
        RailCarriage rail = end.rail();
        final TravellingPoint nose = end.point();
        if (rail == null || rail.graph() == null || nose == null || nose.edge == null) {
            return null;
        }
        Vec3 here = rail.worldPointOf(nose);
        Vec3 ahead = travelled(rail, nose, SNAP_PROBE);
        if (here == null || ahead == null) {
            return null;
        }
        final Vec3 along = ahead.subtract(here);
        // Under 1e-9 squared length, meaning the probe barely moved, gives no usable direction.
        return along.lengthSqr() < 1.0E-9 ? null : along.normalize();
    }

    /** World position of the end's wheel, or null. */
    private static Vec3 noseWheel(ConsistNose.Nose end) {
        RailCarriage rail = end.rail();
        final TravellingPoint nose = end.point();
        if (rail == null || rail.graph() == null || nose == null || nose.edge == null) {
            return null;
        }
        return rail.worldPointOf(nose);
    }

    /** World position the given distance along the rail from a point, travelled on a copy without steering. */
    private static Vec3 travelled(RailCarriage rail, TravellingPoint from, double distance) {
        // The probe travels on a copy so the real wheel's point is not moved. With no steering it
        // takes no branch choice.
        TravellingPoint scout = new TravellingPoint(from.node1, from.node2, from.edge, from.position, from.upsideDown);
        scout.travel(rail.graph(), distance, scout.steer(TravellingPoint.SteerDirection.NONE, rail.upNormal()),
                scout.ignoreEdgePoints(), scout.ignoreTurns(), scout.ignorePortals());
        return rail.worldPointOf(scout);
    }

    /** Stops the linear motion of the train's sub-level. */
    private static void killMotion(SableTrain train) {
        SableTrain.Car car = train.car();
        final ServerSubLevel sub = car == null ? null : SubLevelData.resolve(train.level(), car.subLevelId());
        if (sub != null) {
            SubLevelData.stopLinear(sub);
        }
    }

    private StationLanding() {
    }
}
