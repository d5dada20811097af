package com.rallarel.loconautics.trainphysics.glue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.strand.RopePullTrace;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.PoseTweak;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.debug.RidingBodyTrace;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.SeatBlend;
import com.rallarel.loconautics.trainphysics.drive.TrackHostMotion;
import com.rallarel.loconautics.trainphysics.drive.TrainPropulsion;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Pins a cart onto its rail each tick. An upright snap seats the body on the bogey reference and projects its
 * velocity onto the rail tangent; a rolling snap ({@link CarriageRoll}) lets the body lean and lift about a wheel
 * pivot and derails the train once the roll or lift is held past its limits. Without a bogey reference only the
 * velocity is projected onto the rail.
 */
public final class RailSnap {

    private RailSnap() {
    }

    /**
     * Keyed by sub-level id. Entries are dropped when a cart moves, re-rails or is removed, or is
     * no longer live.
     */
    static final Map<UUID, Double> LAST_SLIDE = new HashMap<>();
    public static final CartStateStore STORE = new CartStateStore() {
        @Override
        public void forget(final SableTrain train, final UUID subId, final CartEvent event) {
            if (this.clears(event)) RailSnap.LAST_SLIDE.remove(subId);
        }

        @Override
        public boolean clears(final CartEvent event) {
            return event.moved() || event == CartEvent.REERAILED || event == CartEvent.REMOVED;
        }

        @Override
        public void retain(final Set<UUID> liveTrains, final Set<UUID> liveSubs) {
            // Slides are held per cart, so only the live cart ids matter here.
            RailSnap.retain(liveSubs);
        }

        @Override
        public String describe(final UUID trainId, final UUID subId) {
            return RailSnap.LAST_SLIDE.containsKey(subId) ? "last slide held" : "";
        }
    };

    /**
     * The part of a slide left untravelled up to this size is not corrected.
     */
    static final double UNREALIZED_SLIDE_TOLERANCE = 0.02; // metres

    public static void noteSlide(final UUID id, final double slide) {
        LAST_SLIDE.put(id, slide);
    }

    /** Drop the last slide of every cart that is no longer live. */
    public static void retain(final Set<UUID> live) {
        // retainAll on the key set removes the matching map entries.
        LAST_SLIDE.keySet().retainAll(live);
    }

    /**
     * A cart's rail seat: the centre and orientation it should sit at, and the local anchor placed on that centre,
     * or null where the rig's anchor centre is used instead.
     */
    public record RailSeat(Vector3d center, Quaterniond orientation, Vector3d localAnchor) {
    }

    public static RailSeat railSeat(final ServerSubLevel sub, final SableTrain.Car car) {
        final Vector3d localAnchor = RailSnap.glueAnchorLocal(sub, car);
        // The bogey reference is only looked up when force glue is on; otherwise the seat falls
        // back to the driver's body pose.
        final Vector3d[] ref = localAnchor == null ? null : TrainRailAdvance.bogeyReference(sub, car);
        if (ref != null) {
            return new RailSeat(new Vector3d(ref[0]), car.carriage().orientationTo(ref[1]), localAnchor);
        }
        final Vector3d center = new Vector3d();
        final Quaterniond orientation = SableTrainDriver.bodyPose(car, center);
        // Null when the driver has no body pose, and callers must handle that.
        return orientation == null ? null : new RailSeat(center, orientation, null);
    }

    /** Body position that puts the seat's anchor on the seat centre at the given orientation. */
    public static Vector3d seatPosition(final ServerSubLevel sub, final RailSeat seat, final Quaterniond orientation) {
        return seat.localAnchor() == null
                ? RailSnap.targetPosition(sub, seat.center(), orientation)
                : RailSnap.anchorTo(sub, seat.localAnchor(), seat.center(), orientation);
    }

    /** Body position that puts the rig's anchor centre on the rail centre. */
    static Vector3d targetPosition(final ServerSubLevel sub, final Vector3d railCenter, final Quaterniond orientation) {
        return RailSnap.anchorTo(sub, PoseTweak.anchorCenter(sub), railCenter, orientation);
    }

    /**
     * Body position so that {@code localAnchor} lands on {@code railCenter} under {@code orientation}, measured from
     * the pose's rotation point.
     */
    static Vector3d anchorTo(final ServerSubLevel sub, final Vector3dc localAnchor, final Vector3d railCenter, final Quaterniond orientation) {
        final Vector3d offset = new Vector3d(localAnchor).sub(sub.logicalPose().rotationPoint());
        orientation.transform(offset);
        // Example: anchor (2, 0, 0), rotation point at the origin, identity orientation and rail
        // centre (10, 1, 5) give the position (8, 1, 5).
        return new Vector3d(railCenter).sub(offset);
    }

    /**
     * The local point the glue rides: the bogey anchor's horizontal position at the lead/trail mid-span height, or
     * the mid-span itself without a bogey anchor. Null unless {@link SableTrainDriver#useForceGlue} holds.
     */
    public static Vector3d glueAnchorLocal(final ServerSubLevel sub, final SableTrain.Car car) {
        if (!SableTrainDriver.useForceGlue(car)) return null;
        // Example: lead (0, 1, 4) and trail (0, 1, -4) give a mid-span of (0, 1, 0); only its
        // height is kept when a bogey anchor exists.
        final Vector3d midSpan = new Vector3d(car.localLead()).add(car.localTrail()).mul(0.5);
        final Vector3d bogeyAnchor = TrainRailAdvance.bogeyAnchorLocal(sub, car);
        return bogeyAnchor == null ? midSpan : new Vector3d(bogeyAnchor.x, midSpan.y, bogeyAnchor.z);
    }

    /** Teleport, zero velocity, place the trucks, and let the cart inherit the rail's motion. */
    public static void pin(final PhysicsPipeline pipeline, final ServerSubLevel sub, final RailSeat seat, final boolean post, final SableTrain.Car car, final SableTrain train) {
        final UUID id = sub.getUniqueId();
        Quaterniond q = SeatBlend.q(id, seat.orientation(), !post);
        final PoseTweak.Applied tweaked = PoseTweak.apply(sub, RailSnap.seatPosition(sub, seat, q), q, car.carriage().referenceForward(), train.poseTweak());
        q = tweaked.orientation();
        final Vector3d target = SeatBlend.pos(id, tweaked.position());
        if (ForceTrace.enabled()) {
            final RigidBodyHandle handle = RigidBodyHandle.of(sub);
            final Vector3d moved = new Vector3d(target).sub(sub.logicalPose().position());
            ForceTrace.deltaV(sub, ForceSource.RAIL_PIN, handle == null ? new Vector3d() : handle.getLinearVelocity(new Vector3d()).negate(), target,
                    (post ? "post" : "pre") + " teleport moved=" + LogFormat.f(moved.length()) + " and wiped the velocity");
        }
        // After the step the logical pose is updated directly as well.
        if (post) {
            final Pose3d pose = sub.logicalPose();
            pose.position().set(target);
            pose.orientation().set(q);
        }
        pipeline.teleport(sub, target, q);
        // Velocity is wiped before the rail motion is seeded below; seeding first would have it
        // wiped again.
        pipeline.resetVelocity(sub);
        // pivots follow the carriage just set on the trucks
        GhostWheelBodies.holdPivots(sub, train);
        // Seed the carriage with the rail's motion.
        SableTrainDriver.seedRailVelocity(sub, car, train);
    }

    /** Fallback without a bogey reference: project velocity onto the rail tangent and clear the spin. */
    public static void projectVelocityOntoRail(final ServerSubLevel sub, final SableTrain.Car car, final SableTrain train) {
        final RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null) return;
        final Vector3d tangent = SableTrainDriver.railTangent(car);
        if (tangent == null) return;
        final Vector3d vel = handle.getLinearVelocity(new Vector3d());
        final Vector3d railVel = SableTrainDriver.railVelocityUnder(sub, car);
        // Speed is taken relative to the rail's motion, so a moving host carries the cart without
        // counting as travel along the track.
        double vTan = new Vector3d(vel).sub(railVel).dot(tangent);
        final double capMps = TrainPropulsion.bodySpeedCapMps(train);
        // Clamped to plus or minus the body speed cap; with a cap of 30, a speed of 42 becomes 30.
        vTan = Math.max(-capMps, Math.min(capMps, vTan));
        final Vector3d desired = new Vector3d(tangent).mul(vTan).add(railVel);
        // Keep the cart on the rail's motion and clear the spin.
        final Vector3d deltaLinear = desired.sub(vel, new Vector3d());
        final Vector3d angVel = handle.getAngularVelocity(new Vector3d());
        // Adding the negated angular velocity cancels the spin exactly.
        handle.addLinearAndAngularVelocity(deltaLinear, angVel.negate());
        ForceTrace.deltaV(sub, ForceSource.RAIL_SNAP, deltaLinear, new Vector3d(sub.logicalPose().position()),
                "no bogey reference, velocity projected onto the rail and the spin wiped");
    }

    /**
     * Moves the rail position back by the part of the last noted slide the body did not actually travel along the
     * rail this step, once that part exceeds {@link #UNREALIZED_SLIDE_TOLERANCE}.
     */
    public static void retractUnrealizedSlide(final ServerSubLevel sub, final SableTrain.Car car, final double dt) {
        // The noted slide is removed whether or not it is used, so each slide is applied at most
        // once.
        final Double slide = RailSnap.LAST_SLIDE.remove(sub.getUniqueId());
        if (slide == null || Math.abs(slide) < 1.0e-6) return;
        final RigidBodyHandle handle = RigidBodyHandle.of(sub);
        final Vector3d[] ref = TrainRailAdvance.bogeyReference(sub, car);
        if (handle == null || ref == null) return;
        final Vector3d relative = handle.getLinearVelocity(new Vector3d()).sub(SableTrainDriver.railVelocityUnder(sub, car));
        // The share of the slide the body did not travel along the tangent this step, signed so a
        // positive value means a shortfall. For example, slide 0.5, relative speed 4 along the
        // tangent and dt 0.05 give 0.5 - 0.2 = 0.3. With slide -0.5 and -4 it is again 0.3.
        final double unrealized = (slide - relative.dot(ref[1]) * dt) * Math.signum(slide);
        if (unrealized <= UNREALIZED_SLIDE_TOLERANCE) return;
        // Advance against the slide's direction, never by more than the slide itself.
        TrainRailAdvance.advanceRail(car, -Math.signum(slide) * Math.min(unrealized, Math.abs(slide)),
                TrainRailAdvance.loneFacing(sub, car));
    }

    /**
     * @param dt the step length
     */
    public static void snapToRail(final PhysicsPipeline pipeline, final ServerSubLevel sub, final SableTrain.Car car, final SableTrain train, final double dt) {
        RailSnap.retractUnrealizedSlide(sub, car, dt);
        // The rolling flag is consumed before the reference check, so it is spent even when this
        // tick falls back to projecting the velocity.
        final boolean rolling = CarriageRoll.consumeRolling(sub.getUniqueId());
        final Vector3d[] ref = TrainRailAdvance.bogeyReference(sub, car);
        if (ref == null) {
            RailSnap.projectVelocityOntoRail(sub, car, train);
            return;
        }
        if (rolling && RailSnap.snapRolling(pipeline, sub, car, train, ref, dt)) return;
        final Vector3d railPoint = ref[0];
        final Vector3d tangent = ref[1];
        final Quaterniond q = car.carriage().orientationTo(tangent);
        final Vector3d localAnchor = RailSnap.glueAnchorLocal(sub, car);
        final RigidBodyHandle handle = RigidBodyHandle.of(sub);
        final Vector3d railVel = SableTrainDriver.railVelocityUnder(sub, car);
        double vTan = 0.0;
        // Without a handle the pose is still placed, but no velocity correction is made.
        boolean haveVel = false;
        if (handle != null) {
            final Vector3d vel = handle.getLinearVelocity(new Vector3d());
            vTan = new Vector3d(vel).sub(railVel).dot(tangent);
            final double capMps = TrainPropulsion.bodySpeedCapMps(train);
            vTan = Math.max(-capMps, Math.min(capMps, vTan));
            haveVel = true;
        }
        final UUID id = sub.getUniqueId();
        final Quaterniond applied = SeatBlend.q(id, q, true);
        final Pose3d pose = sub.logicalPose();
        // Captured before the pose is changed, so the snap distance noted below covers the whole
        // correction.
        final Vector3d poseBeforeSnap = new Vector3d(pose.position());
        // The orientation must be set before the anchor is transformed, or the anchor would be
        // placed under the old rotation.
        pose.orientation().set(applied);
        final Vector3d anchorAfterRot = pose.transformPosition(new Vector3d(localAnchor), new Vector3d());
        // Shifts the body by the gap between the rail point and the rotated anchor. With the pose
        // at the origin, anchor at (1, 0.5, 0) and rail point (1, 0, 0), the new position is (0,
        // -0.5, 0).
        Vector3d newPos = new Vector3d(pose.position()).add(railPoint).sub(anchorAfterRot);
        final PoseTweak.Applied tweaked = PoseTweak.apply(sub, newPos, applied, car.carriage().referenceForward(), train.poseTweak());
        final Quaterniond finalQ = tweaked.orientation();
        newPos = SeatBlend.pos(id, tweaked.position());
        pose.position().set(newPos);
        pose.orientation().set(finalQ);
        RopePullTrace.noteSnap(sub, newPos.distance(poseBeforeSnap));
        pipeline.teleport(sub, newPos, finalQ);
        // pivots follow the carriage just set on the trucks
        GhostWheelBodies.holdPivots(sub, train);
        RidingBodyTrace.trace(sub, RailGlue.glueModeOf(sub), 0.0, sub.getLevel().getGameTime()); // upright, zero roll
        if (haveVel) {
            // Set the cart onto the rail's motion along the tangent and clear the spin.
            final Vector3d velNow = handle.getLinearVelocity(new Vector3d());
            final Vector3d deltaLinear = new Vector3d(tangent).mul(vTan).add(railVel).sub(velNow);
            final Vector3d angVel = handle.getAngularVelocity(new Vector3d());
            handle.addLinearAndAngularVelocity(deltaLinear, angVel.negate());
            ForceTrace.deltaV(sub, ForceSource.RAIL_SNAP, deltaLinear, railPoint,
                    "post step snap, vTan=" + LogFormat.f(vTan) + " spin wiped " + LogFormat.f(angVel.length()) + " rad/s");
        }
    }

    /** Upward acceleration allowed per second before the excess upward velocity counts as a kick. */
    private static final double KICK_ACCEL = 20.0;
    /** Rise below which a downward rise rate is not kept. */
    private static final double RISE_EPS = 0.001;

    /**
     * Snap a carriage into its rolling frame: the seated pose rolled about the forward axis by the measured twist,
     * pivoting on a wheel side and keeping any real lift. Returns false when no frame or wheel supports are available,
     * so the upright snap runs instead.
     */
    static boolean snapRolling(final PhysicsPipeline pipeline, final ServerSubLevel sub, final SableTrain.Car car, final SableTrain train, final Vector3d[] ref, final double dt) {
        final RigidBodyHandle handle = RigidBodyHandle.of(sub);
        final MassData md = sub.getMassTracker();
        final UUID id = sub.getUniqueId();
        final long now = sub.getLevel().getGameTime();
        final CarriageRoll.RollCache held = CarriageRoll.heldFrame(id, now);
        final RollFrame own = RollFrame.of(sub, car, ref);
        // Reuse the held frame when no own frame exists, or when it was taken this tick at the same rail point.
        final boolean reuse = held != null && (own == null || held.tick() == now && held.frame().reference.distanceSquared(ref[0]) < 1.0e-12);
        final RollFrame frame = reuse ? held.frame() : own;
        if (handle == null || md == null || md.isInvalid() || frame == null) return false;
        final CarriageRoll.Roll roll = CarriageRoll.of(id);
        final boolean settling = roll.settling(now) || SeatBlend.active(id);
        PoseTweak.Applied seated;
        WheelSupports.Prepared prepared;
        if (reuse) {
            seated = held.seated();
            prepared = held.prepared();
            // Only the blend's side effect is wanted here; the returned orientation is discarded
            // because the held seated pose is used.
            SeatBlend.q(id, held.frame().seat, true);
        } else {
            final CarriageRoll.Seats seats = CarriageRoll.seats(sub, train, frame, dt, true);
            seated = seats.seated();
            prepared = WheelSupports.prepare(sub, car.chain(), frame, seated);
            // prepare returning null also skips the roll state and velocity writes, so the upright
            // snap owns this tick.
            if (prepared == null) return false; // fall back to the upright snap
        }
        final Pose3d pose = sub.logicalPose();
        final double phi = CarriageRoll.twist(seated.orientation(), pose.orientation(), frame.forward0);
        final int side = CarriageRoll.updateSide(roll, phi);
        // The pivot is 0 unless a side is set and the twist exceeds PHI_EPS.
        final int pivot = side != 0 && Math.abs(phi) > CarriageRoll.PHI_EPS ? side : 0;
        final Vector3d pivotLocal = frame.pointLocal(pivot);
        final Vector3d pivotSeated = RollFrame.seatedPoint(sub, seated, pivotLocal);
        // How far the pivot currently sits above its seated position along the rail normal.
        final Vector3d pivotNow = pose.transformPosition(new Vector3d(pivotLocal), new Vector3d());
        // A pivot below its seated point counts as zero rise, not a negative one.
        final double rise = Math.max(0.0, new Vector3d(pivotNow).sub(pivotSeated).dot(frame.up));
        final Vector3d com = pose.transformPosition(new Vector3d(md.getCenterOfMass()), new Vector3d());
        final Vector3d vel = handle.getLinearVelocity(new Vector3d());
        final Vector3d omega = handle.getAngularVelocity(new Vector3d());
        final Vector3d railVel = SableTrainDriver.railVelocityUnder(sub, car);
        final double capMps = TrainPropulsion.bodySpeedCapMps(train);
        final double vTan = Math.max(-capMps, Math.min(capMps, new Vector3d(vel).sub(railVel).dot(frame.tangent)));
        final double omegaR = omega.dot(frame.tangent);
        // The pivot's velocity relative to the rail.
        final Vector3d pivotVelocity = new Vector3d(omega).cross(new Vector3d(pivotNow).sub(com)).add(vel).sub(railVel);
        final double riseRate = pivotVelocity.dot(frame.up);
        // Upward velocity gained since the pre-step sample beyond the allowed acceleration.
        double kick = 0.0;
        if (roll.preValid) {
            roll.preValid = false;
            // The pre-step sample is spent here, so it yields at most one kick. For example, preUp
            // 0, upward speed 3, KICK_ACCEL 20 and dt 0.05 give a kick of 3 - 0 - 1 = 2.
            kick = Math.max(0.0, vel.dot(frame.up) - roll.preUp - KICK_ACCEL * dt);
        }
        double written = phi;
        // The kick's share of the rise is removed first. Rise 0.2 with kick 2 at dt 0.05 keeps
        // 0.1, which is below 0.125, so it only counts as lift when an external force holds it.
        final double riseKept = Math.max(0.0, rise - kick * dt);
        final boolean realLift = riseKept > 0.125 || ExternalForceDerail.holdsLift(sub, train);
        double riseWritten = realLift ? riseKept : 0.0;
        double omegaWritten = omegaR;
        // While a curve is held and derailing on curves is off, the roll is clamped to the curve's limit.
        if (roll.curveHeld(now) && !LoconauticsConfig.DERAIL_ON_CURVE.get()) {
            final double limit = roll.curveBase;
            if (Math.abs(phi) > limit) {
                written = Math.copySign(limit, phi);
                // The roll rate is zeroed only when it turns further in phi's direction; a rate
                // turning back towards upright is kept.
                omegaWritten = omegaR * phi > 0.0 ? 0.0 : omegaR;
                // curveClamped is set once and not cleared here, so the warning is logged once.
                if (!roll.curveClamped) {
                    roll.curveClamped = true;
                    LoconauticsConstants.TRACE.warn("[rocktrace] car={} curve clamp phi {} -> {} deg curvature={} speed={}",
                            LogFormat.shortId(sub), LogFormat.f(Math.toDegrees(phi)), LogFormat.f(Math.toDegrees(written)),
                            LogFormat.f(roll.curvature), LogFormat.f(new Vector3d(vel).sub(railVel).dot(frame.tangent)));
                }
            }
        }
        // Without real lift, or with almost no rise and a falling rate, no rise rate is written.
        final double riseRateLeft = riseRate - kick;
        final double riseRateWritten = !realLift || (riseWritten <= RISE_EPS && riseRateLeft < 0.0) ? 0.0 : riseRateLeft;
        // The raw phi is passed for the derail test, while the clamped roll and rate are what get
        // stored on the roll state.
        RailSnap.noteRoll(sub, md, frame, phi, written, omegaWritten, riseWritten, vTan, settling, train);
        final Vector3d pivotWrite = pivotSeated;
        // Post-multiplying turns the roll about forward0 in the seated frame rather than in world
        // space.
        final Quaterniond rolled = new Quaterniond(seated.orientation())
                .mul(new Quaterniond().rotateAxis(written, frame.forward0.x, frame.forward0.y, frame.forward0.z))
                .normalize();
        pose.orientation().set(rolled);
        // Place the body so the rolled pivot lands on its seated point, raised by the kept rise.
        final Vector3d pivotTurned = pose.transformPosition(new Vector3d(pivotLocal), new Vector3d());
        // The rolled pivot is placed on its seated point, then raised along the frame's up by the
        // kept rise.
        final Vector3d newPos = new Vector3d(pose.position()).add(pivotWrite).fma(riseWritten, frame.up).sub(pivotTurned);
        final Vector3d poseBeforeSnap = new Vector3d(pose.position());
        pose.position().set(newPos);
        // Lift the body out by the deepest wheel sinking below its seat.
        final double[] heights = RailSnap.wheelHeights(prepared, pose);
        // Sink is the negative of the lowest wheel height, or zero with no wheels or none below.
        // Heights {0.03, -0.01} give 0.01.
        final double sink = Math.max(0.0, -java.util.Arrays.stream(heights).min().orElse(0.0));
        RidingBodyTrace.noteSink(id, sink);
        if (sink > 0.0) {
            newPos.fma(sink, frame.up);
            pose.position().set(newPos);
        }
        RopePullTrace.noteSnap(sub, newPos.distance(poseBeforeSnap));
        pipeline.teleport(sub, newPos, rolled);
        // pivots follow the carriage just set on the trucks
        GhostWheelBodies.holdPivots(sub, train);
        final Vector3d pivotFinal = pose.transformPosition(new Vector3d(pivotLocal), new Vector3d());
        final Vector3d centerFinal = pose.transformPosition(new Vector3d(md.getCenterOfMass()), new Vector3d());
        final Vector3d spin = new Vector3d(frame.tangent).mul(omegaWritten);
        final Vector3d pivotTarget = new Vector3d(frame.tangent).mul(vTan).add(railVel).fma(riseRateWritten, frame.up);
        // The centre of mass moves with the pivot target plus the written spin about the tangent.
        // The tangent speed, rail motion and rise rate are therefore met at the pivot, not at the
        // centre.
        final Vector3d velocityTarget = new Vector3d(spin).cross(new Vector3d(centerFinal).sub(pivotFinal)).add(pivotTarget);
        // Never write a velocity that drives a seated wheel into its rail.
        final double falling = RailSnap.fallingIntoRail(sub, prepared, pose, centerFinal, velocityTarget, spin);
        // A negative result is added back along the frame's up, raising the target by exactly the
        // worst inward speed.
        if (falling < 0.0) velocityTarget.fma(-falling, frame.up);
        final Vector3d deltaLinear = velocityTarget.sub(handle.getLinearVelocity(new Vector3d()));
        // The angular change sets the spin to the written roll rate about the tangent alone; any
        // other spin component is removed.
        final Vector3d deltaAngular = new Vector3d(spin).sub(handle.getAngularVelocity(new Vector3d()));
        handle.addLinearAndAngularVelocity(deltaLinear, deltaAngular);
        ForceTrace.deltaV(sub, ForceSource.RAIL_SNAP, deltaLinear, ref[0],
                "rolling snap, vTan=" + LogFormat.f(vTan) + " roll=" + LogFormat.f(Math.toDegrees(written))
                        + " deg rise=" + LogFormat.f(riseWritten) + (settling ? " settling" : ""));
        RidingBodyTrace.trace(sub, RailGlue.glueModeOf(sub), Math.toDegrees(roll.suspension), now);
        return true;
    }

    private static double[] wheelHeights(final WheelSupports.Prepared prepared, final Pose3d pose) {
        final WheelSupports.Wheel[] wheels = prepared.wheels();
        final double[] heights = new double[wheels.length];
        for (int i = 0; i < wheels.length; i++) {
            final Vector3d point = pose.transformPosition(new Vector3d(wheels[i].local()), new Vector3d());
            heights[i] = new Vector3d(point).sub(wheels[i].seatPoint()).dot(wheels[i].normal());
        }
        return heights;
    }

    /**
     * The most negative normal velocity, relative to its rail, of any wheel sitting within 0.02 of its seat, or zero
     * when none moves into its rail.
     */
    private static double fallingIntoRail(final ServerSubLevel sub, final WheelSupports.Prepared prepared, final Pose3d pose,
            final Vector3d center, final Vector3d linear, final Vector3d spin) {
        double worst = 0.0;
        final double[] heights = RailSnap.wheelHeights(prepared, pose);
        final WheelSupports.Wheel[] wheels = prepared.wheels();
        for (int i = 0; i < wheels.length; i++) {
            // The negated test also treats a NaN height as seated.
            if (!(heights[i] > 0.02)) {
                final Vector3d point = pose.transformPosition(new Vector3d(wheels[i].local()), new Vector3d());
                final Vector3d velocity = new Vector3d(spin).cross(new Vector3d(point).sub(center)).add(linear)
                        .sub(TrackHostMotion.railVelocity(sub.getLevel(), wheels[i].host(), wheels[i].rail(), new Vector3d()));
                // worst starts at zero, so only wheels moving into their rail can lower it.
                worst = Math.min(worst, velocity.dot(wheels[i].normal()));
            }
        }
        return worst;
    }

    /**
     * Records this tick's roll state and derails the train once the roll past the unglue angle or all wheels beyond
     * the flange are held long enough.
     */
    private static void noteRoll(final ServerSubLevel sub, final MassData md, final RollFrame frame, final double phi, final double written, final double rollRate, final double rise, final double vTan, final boolean settling, final SableTrain train) {
        final CarriageRoll.Roll roll = CarriageRoll.of(sub.getUniqueId());
        final Vector3d relative = new Vector3d(md.getCenterOfMass()).sub(frame.gLocal);
        final double offset = relative.dot(frame.lateral0);
        final double height = relative.dot(frame.up0);
        // Before a side is chosen, the lean follows phi's sign, and zero counts as +1.
        final int lean = roll.side != 0 ? roll.side : (phi < 0.0 ? -1 : 1);
        // cant is measured against this dimension's gravity
        final Vector3d gravity = DimensionPhysicsData.getGravity(sub.getLevel());
        // Gravity near zero gives no cant. The asin argument is clamped to [-1, 1] against
        // rounding just past the bounds.
        final double cant = gravity.lengthSquared() < 1.0e-9 ? 0.0
                : Math.asin(Math.max(-1.0, Math.min(1.0, lean * frame.lateral.dot(new Vector3d(gravity).normalize()))));
        final double tip = CarriageRoll.tippingAngle(frame.half, offset, height, lean, cant);
        // With derailing on curves the tipping angle is the limit; otherwise the speed-based unglue angle, taken at
        // rest while a curve is held.
        final boolean curveGrace = roll.curveHeld(sub.getLevel().getGameTime());
        final double unglue = LoconauticsConfig.DERAIL_ON_CURVE.get() ? tip
                : curveGrace ? CarriageRoll.unglueAngle(0.0) : CarriageRoll.unglueAngle(vTan);
        roll.phi = written;
        roll.omegaR = rollRate;
        roll.rise = rise;
        roll.lean = lean;
        roll.offset = offset;
        roll.height = height;
        roll.tip = tip;
        roll.unglue = unglue;
        // The predicted lift is capped at a right angle.
        roll.predicted = Math.min(Math.PI / 2.0,
                CarriageRoll.predictedLift(new Vector3d(gravity), frame.up, frame.lateral, frame.half, offset, height));
        roll.speed = vTan;
        final long now = sub.getLevel().getGameTime();
        if (settling || train.isDerailed() || (curveGrace && !LoconauticsConfig.DERAIL_ON_CURVE.get()
                && !ExternalForceDerail.holdsLift(sub, train))) {
            // Resetting both timers means the hold must build up again from scratch once these
            // conditions end.
            roll.rolledOff.reset(); // nothing counts towards a derail here
            roll.liftedOff.reset();
            return;
        }
        // Both timers are updated before either is checked, so the lift hold keeps counting on a
        // tick where the roll derails. The roll check takes precedence.
        final boolean rolledHeld = roll.rolledOff.update(Math.abs(phi) > unglue, now);
        final boolean liftedHeld = roll.liftedOff.update(roll.allBeyondFlange(), now);
        if (rolledHeld) {
            LoconauticsConstants.TRACE.warn("[rocktrace] car={} unglue rolled_off phi={} deg limit={} deg tip={} deg speed={} curvature={} grace={} relief={}",
                    LogFormat.shortId(sub), LogFormat.f(Math.toDegrees(phi)), LogFormat.f(Math.toDegrees(unglue)),
                    LogFormat.f(Math.toDegrees(tip)), LogFormat.f(vTan), LogFormat.f(roll.curvature),
                    curveGrace, LogFormat.f(roll.relief));
            train.setDerailed(true, DerailReason.ROLLED_OFF);
        } else if (liftedHeld) {
            LoconauticsConstants.TRACE.warn("[rocktrace] car={} unglue lifted_off wheels={} rise={} curvature={}",
                    LogFormat.shortId(sub), Arrays.toString(roll.y), LogFormat.f(rise), LogFormat.f(roll.curvature));
            train.setDerailed(true, DerailReason.LIFTED_OFF);
        }
    }
}
