package com.rallarel.loconautics.trainphysics.glue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.TrackHostMotion;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Side-roll physics for a carriage (see {@link CarriageRoll}): the per-side
 * torsional hinge spring ({@link #torsion}) and the in-curve lateral relief
 * impulse ({@link #curveRelief}). Reactions are passed on to the host body
 * through {@link TrackHostMotion#pushHost}.
 */
public final class RollDynamics {
    private RollDynamics() {}

    /** Lift angle (degrees) at which the hinge spring carries the full static moment. */
    static final double WHEEL_LIFT_DEGREES = 8.0;

    /** Hinge tangential damping ratio. */
    static final double WHEEL_LIFT_DAMPING = 0.35;

    /** Curvature magnitude above which a curve counts as open. */
    public static final double CURVE_CURVATURE = 0.01;

    /** Ticks a curve stays held after the last curved reading. */
    private static final long CURVE_HOLD_TICKS = 40L;

    /** Curvature EMA time constant (seconds). */
    private static final double CURVATURE_TAU = 0.5;

    /** Per-tick inputs for one car's roll solves. */
    public record Step(ServerSubLevel sub, SableTrain.Car car, MassData md, RigidBodyHandle handle,
            Pose3d pose, RollFrame frame, WheelSupports.Prepared prepared, Vector3d massCenter,
            double dt, ForceTotal forces) {}

    // ---- Shared math ----

    /**
     * Per-side torsional hinge stiffness (N*m/rad): carries the static moment
     * {@code mass * gN * half} at {@link #WHEEL_LIFT_DEGREES} of lift.
     */
    public static double hingeStiffness(double mass, double gN, double half) {
        // The 8 degree reference angle in radians. For example, mass 1000, gN 9.8 and half 0.7
        // give a 6860 N*m static moment, which over 0.1396 rad is k ≈ 49,100 N*m/rad.
        double phiRef = Math.toRadians(WHEEL_LIFT_DEGREES);
        return mass * gN * half / phiRef;
    }

    /** Moment of inertia about the hinge line through {@code pointLocal(side)} along the tangent (parallel axis). */
    public static double hingeInertia(MassData md, Pose3d pose, RollFrame frame, int side, Vector3d massCenter) {
        Vector3d hinge = pose.transformPosition(frame.pointLocal(side), new Vector3d());
        Vector3d arm = new Vector3d(massCenter).sub(hinge);
        // This strips the tangent component from the arm (in place), leaving its perpendicular
        // distance to the hinge line.
        Vector3d armPerp = arm.sub(new Vector3d(frame.tangent).mul(arm.dot(frame.tangent)));
        // The world tangent is rotated into body space by the inverse orientation, so it can be
        // used with the body-space inertia tensor.
        Vector3d tangentLocal = new Quaterniond(pose.orientation()).conjugate().transform(new Vector3d(frame.tangent));
        // Parallel axis: inertia about the tangent through the centre of mass plus mass times the
        // squared perpendicular distance.
        return tangentLocal.dot(md.getInertiaTensor().transform(tangentLocal, new Vector3d())) + md.getMass() * armPerp.lengthSquared();
    }

    // ---- Solve ----

    /**
     * Torsional hinge spring and damper about the {@code side} edge: pushes the
     * lifted wheels on the opposite side back down along their normals. Returns
     * true when an impulse was applied.
     */
    static boolean torsion(Step s, double y, int side) {
        CarriageRoll.Roll roll = CarriageRoll.of(s.sub().getUniqueId());
        // Reset before any early return, so the recorded torque is zero whenever no impulse is
        // applied.
        roll.torque = 0.0;
        if (side == 0) {
            return false;
        }
        RollFrame frame = s.frame();
        double mass = s.md().getMass();
        // Gravity load along the seated up axis; zero or negative means nothing presses the car
        // down, so the spring is skipped.
        double gN = -gravity(s).dot(frame.up);
        if (gN <= 0.0) {
            return false;
        }
        double inertia = hingeInertia(s.md(), s.pose(), frame, side, s.massCenter());
        // The negated comparison also rejects NaN.
        if (!(inertia > 1.0e-6)) {
            return false;
        }
        double dt = s.dt();
        // Cap stiffness and damping so the spring stays stable at this step's dt.
        double k = Math.min(hingeStiffness(mass, gN, frame.half), 0.25 * inertia / (dt * dt));
        double dampRatio = WHEEL_LIFT_DAMPING;
        // Both caps keep the explicit step stable: k*dt^2/I <= 0.25, and one step of damping
        // removes at most half the roll rate.
        double c = Math.min(2.0 * dampRatio * Math.sqrt(k * inertia), 0.5 * inertia / dt);
        double rate = s.handle().getAngularVelocity(new Vector3d()).dot(frame.tangent);
        // Lift toward this side, clamped to [0, holdAngle()]; a negative side*y gives no spring
        // term.
        double phi = Math.min(Math.max(0.0, side * y), CarriageRoll.holdAngle());
        // With curve derailing enabled, the spring lets go while a curve is held.
        boolean freeInCurve = LoconauticsConfig.DERAIL_ON_CURVE.get() && roll.curveHeld(s.sub().getLevel().getGameTime());
        // With the spring released, only damping acts. The total is floored at zero so the hinge
        // only ever pushes wheels down.
        double torque = Math.max(0.0, (freeInCurve ? 0.0 : k * phi) + c * side * rate);
        roll.torque = torque;
        if (torque <= 0.0) {
            return false;
        }
        // Spread the torque over the wheels still lifted on the opposite side.
        WheelSupports.Wheel[] wheels = s.prepared().wheels();
        int lifted = 0;
        for (int i = 0; i < wheels.length; i++) {
            // This assumes roll.y is indexed like the wheels array; only wheels with positive lift
            // share the torque.
            if (wheels[i].side() == -side && roll.y[i] > 0.0) {
                lifted++;
            }
        }
        if (lifted == 0) {
            return false;
        }
        // Torque over the gauge (2 * half) gives the force, split evenly. For example, 1400 N*m,
        // half 0.7 and 2 lifted wheels give 500 N each.
        double force = (torque / (2.0 * frame.half)) / lifted;
        for (int i = 0; i < wheels.length; i++) {
            WheelSupports.Wheel wh = wheels[i];
            if (wh.side() == -side && !(roll.y[i] <= 0.0)) {
                Vector3d worldImpulse = new Vector3d(wh.normal()).mul(-force * dt);
                // The body takes the impulse in local space; the host receives the same world
                // impulse as the reaction.
                s.forces().applyImpulseAtPoint(s.md(), wh.local(), bodyInverse(s).transform(new Vector3d(worldImpulse)));
                TrackHostMotion.pushHost(wh.host(), wh.rail(), worldImpulse);
                ForceTrace.impulse(s.sub(), ForceSource.HINGE, worldImpulse, wh.rail(),
                        "wheel " + i + " y=" + LogFormat.f(roll.y[i]) + " torque=" + LogFormat.f(torque));
            }
        }
        return true;
    }


    // ---- In-curve side force (curve relief) ----

    /** Update the curve-held state; true when the curve opens this tick. */
    private static boolean noteCurve(CarriageRoll.Roll roll, long now, double an, double beta) {
        // Weak readings do not extend the hold, so a curve closes CURVE_HOLD_TICKS after its last
        // strong reading.
        if (Math.abs(an) < CURVE_CURVATURE) {
            return false;
        }
        // The base angle and clamp flag reset only when a new curve opens, not on every refresh.
        boolean opened = !roll.curveHeld(now);
        if (opened) {
            roll.curveBase = Math.abs(beta);
            roll.curveClamped = false;
        }
        roll.curveUntil = now + CURVE_HOLD_TICKS;
        return opened;
    }

    /**
     * Mean track curvature (1/radius) under the car's leading points, signed
     * like {@code measured}; {@code measured} when no point is on an edge.
     */
    private static double trackCurvature(SableTrain.Car car, double measured) {
        double sum = 0.0;
        int counted = 0;
        for (SableTrain.Bogey bogey : car.chain()) {
            RailCarriage rail = bogey.rail();
            TravellingPoint leading = rail == null ? null : rail.leading();
            // Points off an edge are not counted. Straight edges are counted as zero, so one
            // straight bogey and one on radius 20 give (0.05 + 0) / 2 = 0.025.
            if (leading == null || leading.edge == null) {
                continue;
            }
            counted++;
            if (!leading.edge.isTurn()) {
                continue;
            }
            double curve = leading.edge.getTurn().getRadius();
            if (!(curve > 1.0e-3)) {
                // Degenerate turn radius: fall back to the measured curvature.
                return measured;
            }
            sum += 1.0 / curve;
        }
        // The magnitude comes from the track geometry and the sign from the measured bend.
        return counted == 0 ? measured : Math.copySign(sum / counted, measured);
    }

    private static double smoothCurvature(CarriageRoll.Roll roll, double target, double dt) {
        if (!roll.curvatureSeeded) {
            roll.curvatureSeeded = true;
            return target;
        }
        // EMA weight dt / (tau + dt): at dt 0.05 each step moves about 9% toward the target. The
        // first call seeds the value directly.
        return roll.curvature + (dt / (CURVATURE_TAU + dt)) * (target - roll.curvature);
    }


    /**
     * Applies the share of the centripetal side force that the hold moment
     * cannot carry as a lateral impulse (skipped when curve derailing is on).
     * Returns true when an impulse was applied.
     */
    static boolean curveRelief(Step s, double y, int side) {
        CarriageRoll.Roll roll = CarriageRoll.of(s.sub().getUniqueId());
        roll.relief = 0.0;
        roll.need = 0.0;
        RollFrame frame = s.frame();
        WheelSupports.Prepared prepared = s.prepared();
        // Without enough distance between the end supports, the bend cannot be measured.
        double span = prepared.first().c().distance(prepared.last().c());
        if (span < 1.0e-3) {
            return false;
        }
        // The change in tangent per unit length approximates the curvature vector; its lateral
        // part is the signed curvature.
        Vector3d bend = new Vector3d(prepared.last().t()).sub(prepared.first().t()).div(span);
        double curvature = smoothCurvature(roll, trackCurvature(s.car(), bend.dot(frame.lateral)), s.dt());
        roll.curvature = curvature;
        Vector3d v = SableTrainDriver.railVelocityUnder(s.sub(), s.car());
        // Velocity relative to the moving rail beneath the car.
        Vector3d vel = s.handle().getLinearVelocity(new Vector3d()).sub(v);
        double speed = vel.dot(frame.tangent);
        long now = s.sub().getLevel().getGameTime();
        boolean derailOnCurve = LoconauticsConfig.DERAIL_ON_CURVE.get();
        // This runs even when curve derailing is on, because torsion reads the same curve hold.
        if (noteCurve(roll, now, curvature, y)) {
            // Trace the speed at which the car would tip over in this curve.
            double tipGravity = Math.max(0.0, -gravity(s).dot(frame.up));
            // Tip speed is sqrt(g * lever / (|k| * h)), with h floored at 0.05. For example, g
            // 9.8, lever 0.7, k 0.05 and h 1.5 give about 9.6.
            double tipSpeed = Math.sqrt(tipGravity * Math.max(0.0, frame.half - Math.abs(roll.offset))
                    / (Math.abs(curvature) * Math.max(roll.height, 0.05)));
            LoconauticsConstants.TRACE.warn("[rocktrace] car={} curve open k={} speed={} tipSpeed={} mode={}",
                    LogFormat.shortId(s.sub().getUniqueId()), LogFormat.f(curvature), LogFormat.f(speed),
                    LogFormat.f(tipSpeed), derailOnCurve ? "real overturn" : "lean out");
        }
        // Centripetal acceleration v^2 * k; for example, 10 m/s in a k = 0.05 curve gives 5.
        double an = speed * speed * curvature;
        if (Math.abs(an) < 1.0e-6 || derailOnCurve) {
            return false;
        }
        roll.need = an;
        double mass = s.md().getMass();
        Vector3d gravity = gravity(s);
        double gN = -gravity.dot(frame.up);
        // The outside rail lies opposite the curvature's sign.
        int outside = curvature > 0.0 ? -1 : 1;
        // Restoring moment of gravity about the outside rail.
        Vector3d relative = new Vector3d(s.md().getCenterOfMass()).sub(frame.gLocal);
        double offset = relative.dot(frame.lateral0);
        double height = relative.dot(frame.up0);
        double gSide = gravity.dot(frame.lateral) * outside;
        // Gravity's moment about the outside rail, reduced by any sideways gravity component
        // acting at the centre-of-mass height.
        double hold = mass * (gN * (frame.half - outside * offset) - gSide * height);
        Vector3d guide = s.pose().transformPosition(
                side != 0 && Math.abs(y) > CarriageRoll.PHI_EPS ? frame.pointLocal(side) : frame.gLocal,
                new Vector3d());
        double guideHeight = Math.max(0.0, new Vector3d(s.massCenter()).sub(guide).dot(frame.up));
        double overturn = mass * Math.abs(an) * guideHeight;
        if (overturn < 1.0e-6) {
            return false;
        }
        // This is the share of the overturning moment that hold cannot carry; hold 3000 against
        // overturn 4000 gives 0.25.
        double relief = 1.0 - Math.max(0.0, Math.min(1.0, hold / overturn));
        roll.relief = relief;
        if (relief <= 0.0) {
            return false;
        }
        // Purely lateral impulse through the centre of mass.
        Vector3d worldImpulse = new Vector3d(frame.lateral).mul(relief * mass * an * s.dt());
        s.forces().applyLinearImpulse(bodyInverse(s).transform(new Vector3d(worldImpulse)));
        // The reaction goes to the leading active sub-level at the rail reference.
        TrackHostMotion.pushHost(TrainRailAdvance.leadingActiveSub(s.car()), frame.reference, worldImpulse);
        ForceTrace.impulse(s.sub(), ForceSource.CURVE_RELIEF, worldImpulse, s.massCenter(),
                "curve relief " + LogFormat.f(relief) + " need=" + LogFormat.f(an) + " overturn="
                        + LogFormat.f(overturn) + " hold=" + LogFormat.f(hold));
        return true;
    }

    private static Quaterniond bodyInverse(Step s) {
        return new Quaterniond(s.pose().orientation()).conjugate();
    }

    private static Vector3d gravity(Step s) {
        return new Vector3d(DimensionPhysicsData.getGravity(s.sub().getLevel()));
    }
}
