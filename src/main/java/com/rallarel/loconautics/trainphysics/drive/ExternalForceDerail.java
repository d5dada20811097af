/*
 * Detects when outside forces pull a rail-glued train car upward or sideways hard enough to count
 * as lifted off, and derails it once the excess lasts several checks in a row. sample runs per car
 * and records the strongest per-tick lift from queued force groups, rail-glue joint impulses and
 * plunger impulses passed in through notePlunger. check then consumes those records, counts
 * consecutive over-limit checks and derails. After a derail, dampRelease limits how fast the car's
 * velocity may change. All state lives in static maps keyed by sub-level or train id, and STORE
 * and retain prune it.
 */
package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.math.VecMath;
import com.rallarel.loconautics.mixin.sable.physicsstaff.PhysicsStaffDragSessionAccessor;
import com.rallarel.loconautics.mixin.sable.physicsstaff.PhysicsStaffServerHandlerAccessor;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.glue.RailGlue;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelMergeWatcher;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;

import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * Static-only holder; its maps are shared by every train on the server thread.
 */
public final class ExternalForceDerail {

    private ExternalForceDerail() {}

    /**
     * Ties this class's maps into the cart state lifecycle, so events and pruning clear stale lift
     * and grip records.
     */
    public static final CartStateStore STORE = new CartStateStore() {
        @Override
        public void forget(SableTrain train, UUID subId, CartEvent event) {
            // A lift derail keeps all records and only restarts the regrip window, so the car
            // cannot be rerailed straight away.
            if (event == CartEvent.DERAILED && train.derailedByLift()) {
                holdAfterRoll(train);
                return;
            }
            // Per-sub maps are cleared by subId and per-train maps by train id. The trace throttle
            // and staff timestamps stay until retain drops them.
            if (!clears(event)) return;
            PEAK.remove(subId);
            PLUNGER_PEAK.remove(subId);
            PLUNGER_PULL.remove(subId);
            LIFTED.remove(train.id());
            PLUNGER_LIFTED.remove(train.id());
            REGRIP.remove(train.id());
            RELEASED.remove(train.id());
        }

        @Override
        public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs) {
            ExternalForceDerail.retain(liveTrains, liveSubs);
        }

        @Override
        public String describe(UUID trainId, UUID subId) {
            // Yields the names of the maps holding an entry, separated by spaces, or an empty
            // string when none do.
            StringBuilder out = new StringBuilder();
            note(out, "peak", PEAK.containsKey(subId));
            note(out, "plungerPeak", PLUNGER_PEAK.containsKey(subId));
            note(out, "plungerPull", PLUNGER_PULL.containsKey(subId));
            note(out, "lifted", LIFTED.containsKey(trainId));
            note(out, "plungerLifted", PLUNGER_LIFTED.containsKey(trainId));
            note(out, "regrip", REGRIP.containsKey(trainId));
            note(out, "released", RELEASED.containsKey(trainId));
            return out.toString().trim();
        }

        private void note(StringBuilder out, String name, boolean held) {
            if (held) out.append(name).append(' ');
        }

        @Override
        public boolean clears(CartEvent event) {
            return event.moved()
                    || event == CartEvent.REERAILED
                    || event == CartEvent.RESEATED_IN_PLACE
                    || event == CartEvent.REMOVED;
        }
    };
    /**
     * Number of consecutive over-limit checks needed before checkLift derails the car.
     */
    private static final int LIFT_TICKS = 5;
    /**
     * Squared-length threshold below which a summed force or velocity correction is ignored.
     */
    private static final double NOISE = 1.0e-6;
    /**
     * A sample older than one tick is treated as stale and not acted on.
     */
    private static final long STALE_TICKS = 1;

    /**
     * How long a car stays blocked from rerailing after a strong lift or a lift derail.
     */
    private static final int REGRIP_TICKS = 40;
    private static final long TRACE_TICKS = 10;
    public static final long STAFF_GRACE_TICKS = 20L;
    /**
     * Plunger sideways acceleration is compared directly against gravity's magnitude.
     */
    private static final double PLUNGER_RATIO = 1.0;

    /**
     * Per-tick peak lift, in blocks per second squared, stamped with the tick it was seen.
     */
    private record Push(long gameTime, double lift) {
        // Keeps the strongest lift within one tick, a newer tick replaces it.
        Push worse(long now, double otherLift) {
            return gameTime == now ? new Push(now, Math.max(lift, otherLift)) : new Push(now, otherLift);
        }
    }

    /**
     * World-space acceleration from plunger impulses gathered within one tick.
     */
    private record Pull(long gameTime, Vector3d accel) {}

    /**
     * Keyed by sub-level id; summed plunger acceleration, replaced when a new tick starts.
     */
    private static final Map<UUID, Pull> PLUNGER_PULL = new HashMap<>();
    /**
     * Keyed by sub-level id; peak sideways plunger acceleration waiting for check.
     */
    private static final Map<UUID, Push> PLUNGER_PEAK = new HashMap<>();

    /**
     * Turns a plunger impulse into acceleration, so a world impulse of 2 on mass 10 over dt 0.05
     * gives 2 / 0.5 = 4 b/s2.
     */
    public static void notePlunger(ServerSubLevel sub, Vector3d localImpulse, double dt) {
        MassData mass = sub.getMassTracker();
        // Zero or invalid mass or a non-positive dt would divide by zero, so the impulse is
        // dropped.
        if (dt <= 0.0 || mass == null || mass.isInvalid() || mass.getMass() <= 0.0) return;
        Vector3d accel = sub.logicalPose().transformNormal(localImpulse, new Vector3d())
                .mul(1.0 / (mass.getMass() * dt));
        // Impulses in the same tick add up, and the first impulse of a new tick discards the old
        // sum.
        PLUNGER_PULL.merge(sub.getUniqueId(), new Pull(sub.getLevel().getGameTime(), accel),
                (old, fresh) -> old.gameTime() == fresh.gameTime()
                        ? new Pull(fresh.gameTime(), old.accel().add(fresh.accel(), new Vector3d()))
                        : fresh);
    }

    /**
     * Splits the latest plunger acceleration into its part along the rail and what is left across
     * it. Only the across part counts as plunger lift.
     */
    private static void samplePlunger(ServerSubLevel sub, SableTrain train, Vector3d tangent, long now) {
        Pull pull = PLUNGER_PULL.get(sub.getUniqueId());
        // Nothing is recorded unless notePlunger ran this tick or the previous one.
        if (pull == null || now - pull.gameTime() > STALE_TICKS) return;
        double along = pull.accel().dot(tangent);
        // Removes the along-tangent part, leaving the magnitude of the sideways and vertical pull.
        double across = new Vector3d(pull.accel()).fma(-along, tangent).length();
        // This log line is gated only by the shared per-sub throttle, not by whether force tracing
        // is enabled.
        if (throttle(sub, now)) {
            LoconauticsConstants.LOGGER.info(
                    "[plungerpull] car={} accel={} b/s2 along={} across={} limit={} derailed={}",
                    LogFormat.shortId(train.id()),
                    SableTrainDriver.f(pull.accel().length()), SableTrainDriver.f(along),
                    SableTrainDriver.f(across),
                    SableTrainDriver.f(DimensionPhysicsData.getGravity(sub.getLevel()).length() * PLUNGER_RATIO),
                    train.isDerailed());
        }
        Push seen = PLUNGER_PEAK.get(sub.getUniqueId());
        PLUNGER_PEAK.put(sub.getUniqueId(),
                seen == null ? new Push(now, across) : seen.worse(now, across));
    }

    /**
     * Records the strongest upward lift for this car in the current tick, for check to evaluate.
     * It must run before check in the same or the previous tick, or check finds the sample stale.
     */
    static void sample(ServerSubLevel sub, SableTrain.Car car, SableTrain train, double dt) {
        long now = sub.getLevel().getGameTime();
        boolean dragged = staffDrags(sub);
        // Staff contact is stamped before the config gate, so staffAge stays accurate even when
        // external-force derailing is turned off.
        if (dragged || staffLocked(sub)) STAFF_SEEN.put(train.id(), now);
        if (!LoconauticsConfig.DERAIL_ON_EXTERNAL_FORCE.get() || dt <= 0.0 || TrainPropulsion.isMonorail(train)) return;
        // Prefers the bogey reference, which holds position then tangent, and falls back to the
        // car's rail tangent.
        Vector3d[] ref = TrainRailAdvance.bogeyReference(car);
        Vector3d tangent = ref != null ? ref[1] : SableTrainDriver.railTangent(car);
        if (tangent != null) samplePlunger(sub, train, tangent, now);
        // A rolling car's lift is left to the roll logic, unless the staff is dragging it with a
        // positive staff lift ratio.
        if (CarriageRoll.isRolling(sub.getUniqueId()) && !(dragged && liftRatio(sub) > 0.0)) {
            PEAK.remove(sub.getUniqueId());
            traceSkip(sub, train, "rolling car, the wheel hinge owns the lift", now);
            return;
        }
        if (SubLevelMergeWatcher.merging(sub.getLevel(), sub.getUniqueId())) {
            PEAK.remove(sub.getUniqueId());
            traceSkip(sub, train, "merging glue pull", now);
            return;
        }
        // A staff lock without a drag pins the car, so any partial lift streak is reset.
        if (staffHolds(sub) && !dragged) {
            clearLiftCount(train.id());
            PEAK.remove(sub.getUniqueId());
            traceSkip(sub, train, "held by the physics staff", now);
            return;
        }
        MassData mass = sub.getMassTracker();
        if (mass == null || mass.isInvalid() || mass.getMass() <= 0.0) {
            traceSkip(sub, train, "no mass", now);
            return;
        }
        if (tangent == null) {
            traceSkip(sub, train, "no rail tangent", now);
            return;
        }

        // Lift is measured along the up direction perpendicular to the rail, not along world up.
        Vector3d up = VecMath.perpendicularUp(tangent);
        Vector3d where = ref != null ? ref[0] : SubLevelData.position(sub);
        double lift = 0.0;
        // Queued forces are divided by mass times dt, the same way the plunger impulses are
        // handled.
        Vector3d push = queuedPush(sub);
        if (push != null) {
            Vector3d accel = new Vector3d(push).mul(1.0 / (mass.getMass() * dt));
            lift = accel.dot(up);
            ForceTrace.impulse(sub, ForceSource.EXTERNAL, push, where,
                    "queued force groups, lift " + SableTrainDriver.f(lift) + " b/s2");
        }
        // Joint reaction is ignored once any bogey is off track, since the glue no longer holds it
        // to the rail.
        Vector3d held = train.hasOffTrackBogey() ? null : jointAccel(sub, tangent, up, mass.getMass(), dt);
        double pull = held == null ? 0.0 : held.dot(up);
        // The larger of the push and joint components wins; if both are zero the method returns
        // without storing a peak.
        lift = Math.max(lift, pull);
        trace(sub, train, up, mass.getMass(), pull, lift, now, dragged, push != null);
        if (lift == 0.0) return;
        double gravity = DimensionPhysicsData.getGravity(sub.getLevel()).length();
        double ratio = liftRatio(sub);
        // A lift over the limit in a single tick already blocks rerailing for REGRIP_TICKS, even
        // before any derail happens.
        if (ratio > 0.0 && lift > gravity * ratio) REGRIP.put(train.id(), now + REGRIP_TICKS);

        // Same-tick samples keep the maximum, so a weak later sample cannot hide a strong earlier
        // one.
        Push seen = PEAK.get(sub.getUniqueId());
        PEAK.put(sub.getUniqueId(),
                seen == null ? new Push(now, lift) : seen.worse(now, lift));
    }

    /**
     * Adds up the local force of every queued group and rotates the sum into world space, or
     * returns null when there is none.
     */
    private static Vector3d queuedPush(ServerSubLevel sub) {
        Map<ForceGroup, QueuedForceGroup> groups = sub.getQueuedForceGroups();
        if (groups == null || groups.isEmpty()) return null;
        Vector3d local = new Vector3d();
        for (QueuedForceGroup group : groups.values()) {
            local.add(group.getForceTotal().getLocalForce());
        }
        if (local.lengthSquared() < NOISE) return null;
        return sub.logicalPose().transformNormal(local, new Vector3d());
    }

    /**
     * Reads the rail-glue joint's linear impulse, rotates it by the rail basis of tangent, up and
     * lateral, and divides by mass times dt to get acceleration.
     */
    private static Vector3d jointAccel(ServerSubLevel sub, Vector3d tangent, Vector3d up, double mass, double dt) {
        GenericConstraintHandle glue = RailGlue.CONSTRAINTS.get(sub.getUniqueId());
        if (glue == null || !glue.isValid()) return null;
        Vector3d linear = new Vector3d();
        glue.getJointImpulses(linear, new Vector3d());
        Vector3d lateral = new Vector3d(tangent).cross(up).normalize();
        return RailGlue.basisQuaternion(tangent, up, lateral)
                .transform(linear, new Vector3d()).mul(1.0 / (mass * dt));
    }

    /**
     * Restarts the regrip window after a lift derail. A train with no level is skipped because
     * there is no game time to count from.
     */
    private static void holdAfterRoll(SableTrain train) {
        if (train.level() == null) return;
        long now = train.level().getGameTime();
        REGRIP.put(train.id(), now + REGRIP_TICKS);
    }

    /**
     * Keyed by train id; game tick before which holdsRerail reports true.
     */
    private static final Map<UUID, Long> REGRIP = new HashMap<>();

    /**
     * Velocities captured when the car derailed, and the tick until which they act as the
     * baseline.
     */
    private record Release(long until, Vector3d linear, Vector3d angular) {}

    private static final Map<UUID, Release> RELEASED = new HashMap<>();
    private static final int RELEASE_TICKS = 10;
    private static final double RELEASE_SPEED = 4.0;
    private static final double RELEASE_SPIN = 2.0;

    /**
     * For RELEASE_TICKS after a derail, stops the car's velocity from drifting more than
     * RELEASE_SPEED or RELEASE_SPIN away from its value at release.
     */
    public static void dampRelease(ServerSubLevel sub, SableTrain train) {
        Release release = RELEASED.get(train.id());
        if (release == null) return;
        // An expired record is removed here, on the first call after its window ends.
        if (sub.getLevel().getGameTime() > release.until()) {
            RELEASED.remove(train.id());
            return;
        }
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null) return;
        // Example: if the car released at rest and now moves (0,6,0), the offset of 6 exceeds 4,
        // so (0,-2,0) is added.
        Vector3d slowLinear = overspill(handle.getLinearVelocity(new Vector3d()).sub(release.linear()), RELEASE_SPEED);
        Vector3d slowAngular = overspill(handle.getAngularVelocity(new Vector3d()).sub(release.angular()), RELEASE_SPIN);
        if (slowLinear.lengthSquared() > NOISE || slowAngular.lengthSquared() > NOISE) {
            handle.addLinearAndAngularVelocity(slowLinear, slowAngular);
        }
    }

    // Velocity change that brings the given velocity back down to the limit, zero when already within it.
    private static Vector3d overspill(Vector3d velocity, double limit) {
        double speed = velocity.length();
        // Scaling by limit/speed − 1 gives a negative change along the same direction; for speed 6
        // and limit 4 that is −1/3 of the vector. The input vector is changed in place.
        return speed <= limit ? new Vector3d() : velocity.mul(limit / speed - 1.0);
    }

    /**
     * True while a lift sample is pending, a lift streak is running or the staff is dragging the
     * car.
     */
    public static boolean holdsLift(ServerSubLevel sub, SableTrain train) {
        return PEAK.containsKey(sub.getUniqueId()) || LIFTED.containsKey(train.id()) || staffDrags(sub);
    }

    static boolean holdDownForStaff(ServerSubLevel sub) {
        return staffDrags(sub);
    }

    /**
     * Looks for a staff drag session bound to this exact sub-level instance. A missing staff class
     * counts as no drag.
     */
    static boolean staffDrags(ServerSubLevel sub) {
        if (!(sub.getLevel() instanceof ServerLevel level)) return false;
        try {
            PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(level);
            return ((PhysicsStaffServerHandlerAccessor) staff).loconautics$getDraggingSessions()
                    .values().stream()
                    .anyMatch(s -> ((PhysicsStaffDragSessionAccessor) s).loconautics$getSubLevel() == sub);
        } catch (NoClassDefFoundError absent) {
            return false;
        }
    }

    /**
     * Keyed by train id; last tick the staff was seen dragging or locking the car.
     */
    private static final Map<UUID, Long> STAFF_SEEN = new HashMap<>();

    public static boolean staffLocked(ServerSubLevel sub) {
        if (!(sub.getLevel() instanceof ServerLevel level)) return false;
        try {
            return PhysicsStaffServerHandler.get(level).isLocked(sub);
        } catch (NoClassDefFoundError absent) {
            return false;
        }
    }

    /**
     * Returns 0 while held, Long.MAX_VALUE if the staff was never seen, and otherwise the ticks
     * since it was last seen.
     */
    public static long staffAge(ServerSubLevel sub, SableTrain train) {
        if (staffHolds(sub)) return 0;
        Long seen = STAFF_SEEN.get(train.id());
        return seen == null ? Long.MAX_VALUE : sub.getLevel().getGameTime() - seen;
    }

    /**
     * Held means either locked or being dragged by the staff.
     */
    public static boolean staffHolds(ServerSubLevel sub) {
        if (!(sub.getLevel() instanceof ServerLevel level)) return false;
        try {
            return PhysicsStaffServerHandler.get(level).isLocked(sub) || staffDrags(sub);
        } catch (NoClassDefFoundError absent) {
            return false;
        }
    }

    /**
     * True when any of the given sub-level ids is in the staff's lock map.
     */
    public static boolean staffLockedById(ServerLevel level, Collection<UUID> ids) {
        try {
            Map<UUID, Object> locks = ((PhysicsStaffServerHandlerAccessor)
                    PhysicsStaffServerHandler.get(level)).loconautics$getLocks();
            for (UUID id : ids) if (locks.containsKey(id)) return true;
            return false;
        } catch (NoClassDefFoundError absent) {
            return false;
        }
    }

    static void tracePinned(ServerSubLevel sub, SableTrain train) {
        traceSkip(sub, train, "pinned, not glued", sub.getLevel().getGameTime());
    }

    /**
     * Logs why a car was not sampled, at most once per sub-level every TRACE_TICKS.
     */
    private static void traceSkip(ServerSubLevel sub, SableTrain train, String why, long now) {
        if (!ForceTrace.enabled() || !throttle(sub, now)) return;
        LoconauticsConstants.LOGGER.info("[extforce] car={} not sampled, {}", LogFormat.shortId(train.id()), why);
    }

    /**
     * Keyed by sub-level id; last tick a trace line was allowed.
     */
    private static final Map<UUID, Long> TRACED = new HashMap<>();

    /**
     * A single timestamp per sub-level is shared by all three log sites, so a line from one
     * suppresses the others for ten ticks.
     */
    private static boolean throttle(ServerSubLevel sub, long now) {
        Long last = TRACED.get(sub.getUniqueId());
        if (last != null && now - last < TRACE_TICKS) return false;
        TRACED.put(sub.getUniqueId(), now);
        return true;
    }

    private static void trace(ServerSubLevel sub, SableTrain train, Vector3d up, double mass,
                              double pull, double lift, long now, boolean dragged, boolean queued) {
        if (!ForceTrace.enabled() || !throttle(sub, now)) return;
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        // Vertical velocity is NaN when the sub-level has no rigid body handle.
        double vUp = handle == null ? Double.NaN : handle.getLinearVelocity(new Vector3d()).dot(up);
        LoconauticsConstants.LOGGER.info(
                "[extforce] car={} glue={} offTrack={} mass={} vUp={} lift={} railJoint={} b/s2 staffDrag={} queuedForce={}",
                LogFormat.shortId(train.id()), RailGlue.glueModeOf(sub), train.hasOffTrackBogey(),
                SableTrainDriver.f(mass), SableTrainDriver.f(vUp), SableTrainDriver.f(lift),
                SableTrainDriver.f(pull), dragged, queued);
    }

    /**
     * The window ends on the tick equal to the stored deadline, because the comparison is strict.
     */
    public static boolean holdsRerail(SableTrain train) {
        Long until = REGRIP.get(train.id());
        return until != null && train.level() != null && train.level().getGameTime() < until;
    }

    /**
     * Keyed by sub-level id; peak lift from sample, removed by check.
     */
    private static final Map<UUID, Push> PEAK = new HashMap<>();
    /**
     * Keyed by train id; consecutive over-limit count for external lift, with PLUNGER_LIFTED doing
     * the same for plunger pull.
     */
    private static final Map<UUID, Integer> LIFTED = new HashMap<>();
    private static final Map<UUID, Integer> PLUNGER_LIFTED = new HashMap<>();

    /**
     * Consumes this car's pending samples and returns true only when it derails the train. The
     * plunger is checked first; a plunger derail discards the external peak.
     */
    static boolean check(SableTrain train, ServerSubLevel sub) {
        Push plunger = PLUNGER_PEAK.remove(sub.getUniqueId());
        if (plunger != null && !TrainPropulsion.isMonorail(train)
                && sub.getLevel().getGameTime() - plunger.gameTime() <= STALE_TICKS) {
            if (checkLift(PLUNGER_LIFTED, train, plunger,
                    DimensionPhysicsData.getGravity(sub.getLevel()).length() * PLUNGER_RATIO)) {
                PEAK.remove(sub.getUniqueId());
                noteRelease(sub, train);
                return true;
            }
        } else PLUNGER_LIFTED.remove(train.id());
        // Both peaks are removed whatever the outcome, so each sample is judged at most once.
        Push push = PEAK.remove(sub.getUniqueId());
        if (push == null || TrainPropulsion.isMonorail(train)
            || sub.getLevel().getGameTime() - push.gameTime() > STALE_TICKS) {
            LIFTED.remove(train.id());
            return false;
        }
        double ratio = liftRatio(sub);
        // A ratio of zero or less turns external-lift derailing off, including for staff drags
        // when the staff ratio is zero.
        if (ratio <= 0.0) {
            LIFTED.remove(train.id());
            return false;
        }
        double gravity = DimensionPhysicsData.getGravity(sub.getLevel()).length();
        // The limit scales with gravity, so a ratio of 1.5 under gravity 10 needs more than 15
        // b/s2 of lift.
        if (!checkLift(LIFTED, train, push, gravity * ratio)) return false;
        noteRelease(sub, train);
        return true;
    }

    /**
     * Captures the velocities at the moment of derail for dampRelease. Without a rigid body no
     * damping is applied.
     */
    private static void noteRelease(ServerSubLevel sub, SableTrain train) {
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null) return;
        RELEASED.put(train.id(), new Release(sub.getLevel().getGameTime() + RELEASE_TICKS,
                handle.getLinearVelocity(new Vector3d()), handle.getAngularVelocity(new Vector3d())));
    }

    /**
     * The staff ratio applies only while the staff is dragging this car.
     */
    private static double liftRatio(ServerSubLevel sub) {
        return staffDrags(sub)
                ? LoconauticsConfig.DERAIL_STAFF_LIFT_RATIO.get()
                : LoconauticsConfig.DERAIL_EXTERNAL_LIFT_RATIO.get();
    }

    // Derails only once the lift has stayed above the limit for LIFT_TICKS checks in a row.
    private static boolean checkLift(Map<UUID, Integer> counter, SableTrain train, Push push, double limit) {
        // Lift exactly at the limit does not count and resets the streak.
        if (push.lift() <= limit) {
            counter.remove(train.id());
            return false;
        }
        // merge returns the new count, 1 to 4 returns false, and the fifth consecutive over-limit
        // check derails.
        if (counter.merge(train.id(), 1, Integer::sum) < LIFT_TICKS) {
            return false;
        }
        // Both counters are cleared, so a later streak starts from zero for either source.
        clearLiftCount(train.id());
        train.setDerailed(true, DerailReason.LIFTED_OFF);
        LoconauticsConstants.LOGGER.info("[sabletrain] car {} was lifted off the rail, {} b/s2 up against {}",
                train.id(), SableTrainDriver.f(push.lift()), SableTrainDriver.f(limit));
        return true;
    }

    private static void clearLiftCount(UUID trainId) {
        LIFTED.remove(trainId);
        PLUNGER_LIFTED.remove(trainId);
    }

    /**
     * Drops entries whose train or sub-level is gone. Each map is filtered by the id kind it is
     * keyed by.
     */
    static void retain(Set<UUID> liveTrains, Set<UUID> liveSubLevels) {
        PEAK.keySet().retainAll(liveSubLevels);
        PLUNGER_PEAK.keySet().retainAll(liveSubLevels);
        PLUNGER_PULL.keySet().retainAll(liveSubLevels);
        LIFTED.keySet().retainAll(liveTrains);
        PLUNGER_LIFTED.keySet().retainAll(liveTrains);
        REGRIP.keySet().retainAll(liveTrains);
        TRACED.keySet().retainAll(liveSubLevels);
        RELEASED.keySet().retainAll(liveTrains);
        STAFF_SEEN.keySet().retainAll(liveTrains);
    }
}
