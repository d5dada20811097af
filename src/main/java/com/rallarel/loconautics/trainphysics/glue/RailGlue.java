/*
 * Keeps one physics joint per train car sub-level that ties the car to its rail, through the Sable
 * physics pipeline, with every record keyed by the car sub-level's UUID. glueBody builds a rail
 * frame from the tangent and up vectors and expresses it both in the track sub-level's local space
 * (or world space) and in the car's space. It then either moves the frames of a reusable handle or
 * builds a new joint with a mode-specific set of locked axes. Four static maps hold the handle,
 * mode, last clamped rotation and track body id. releaseConstraint, sweepStaleConstraints and
 * STORE prune these maps and related per-car caches.
 */
package com.rallarel.loconautics.trainphysics.glue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.BodyRef;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.math.VecMath;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.coupling.CouplerTwist;
import com.rallarel.loconautics.trainphysics.debug.RidingBodyTrace;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelMergeWatcher;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Rail glue and sub-level constraint management.
 */
public final class RailGlue {

    private RailGlue() {}

    /**
     * Modes differ only in which joint axes the switch in glueBody locks; rolls() groups the two
     * rolling modes so rebuildGuide can keep wheel supports between them.
     */
    public enum GlueMode {
        RIGID,
        PIVOT,
        ROLLING,
        ROLLING_HELD;

        boolean rolls() {
            return this == ROLLING || this == ROLLING_HELD;
        }
    }

    /**
     * Live joint handle per car sub-level id; an entry exists only when addConstraint returned a
     * non-null handle.
     */
    public static final Map<UUID, GenericConstraintHandle> CONSTRAINTS = new HashMap<>();

    /**
     * Mode the stored handle was built with, compared on each glue call to decide whether the
     * handle can be reused.
     */
    static final Map<UUID, GlueMode> GLUE_MODE = new HashMap<>();
    /**
     * Last rotation returned by limitGlueRotation for each car, so each call's clamp starts from
     * the previous clamped result.
     */
    static final Map<UUID, Quaterniond> LAST_GLUE_Q = new HashMap<>();
    /**
     * Track sub-level id the joint is anchored to, or null when it is anchored in world space.
     */
    static final Map<UUID, UUID> GLUE_BODY_A_ID = new HashMap<>();
    /**
     * Largest rotation, in radians, that limitGlueRotation lets one call move.
     */
    static final double MAX_GLUE_STEP = 0.15;

    /** Glue a train sub-level to the rail, optionally anchored to a track sub-level. */
    public static boolean glueBody(PhysicsPipeline pipeline, ServerSubLevel sub,
                                   Vector3dc localAnchor, Vector3d railPoint, Vector3d tangent,
                                   Quaterniond q, GlueMode mode, ServerSubLevel trackSub) {
        // A null trackUp makes the full overload derive up from the tangent.
        return glueBody(pipeline, sub, localAnchor, railPoint, tangent, null, q, mode, trackSub);
    }

    /** Glue with an explicit track up vector. */
    public static boolean glueBody(PhysicsPipeline pipeline, ServerSubLevel sub,
                                   Vector3dc localAnchor, Vector3d railPoint, Vector3d tangent,
                                   Vector3d trackUp,
                                   Quaterniond q, GlueMode mode, ServerSubLevel trackSub) {
        UUID id = sub.getUniqueId();
        // A body being pulled into a merge is released and not re-glued.
        if (sub.getLevel() instanceof ServerLevel sl && SubLevelMergeWatcher.pulling(sl, id)) {
            // Returning true here, as in the vanished-anchor case, means the car is not derailed,
            // only unglued.
            releaseConstraint(id);
            return true;
        }
        // A vanished track anchor drops the old handle instead of building a new one.
        if (BodyRef.ofBody(trackSub).absent()) {
            releaseConstraint(id);
            return true;
        }
        // Without a track sub level, a rail point inside a plot refuses the glue and the car derails.
        if (trackSub == null && railInDeadPlot(sub, railPoint)) {
            LoconauticsConstants.LOGGER.warn(
                "[glue_refused] car body {} mode {} rail point {} sits in a plot with no live sub level, so the car derails as glue_refused",
                LogFormat.shortId(id), mode, railPoint);
            releaseConstraint(id);
            // The only false result of glueBody.
            return false;
        }
        // Stored with the handle so a change of track body forces a rebuild.
        UUID bodyAId = trackSub != null ? trackSub.getUniqueId() : null;
        Vector3d up = trackUp == null ? VecMath.perpendicularUp(tangent) : new Vector3d(trackUp);
        // Lateral is tangent × up, so the frame's third column is perpendicular to both.
        Vector3d lateral = new Vector3d(tangent).cross(up).normalize();
        Quaterniond frame1World = basisQuaternion(tangent, up, lateral);

        Vector3d pos1; Quaterniond frame1; PhysicsPipelineBody bodyA;
        if (trackSub != null) {
            // Rail point and frame are converted into the track body's local space by its inverse
            // pose; the conjugate of its unit orientation is that inverse, so the joint follows
            // the track body as it moves.
            pos1 = trackSub.logicalPose().transformPositionInverse(new Vector3d(railPoint), new Vector3d());
            frame1 = new Quaterniond(trackSub.logicalPose().orientation()).conjugate().mul(frame1World);
            bodyA = trackSub;
        } else {
            // With no track body, the rail frame stays in world space and the first body passed to
            // the pipeline is null.
            pos1 = new Vector3d(railPoint);
            frame1 = frame1World;
            bodyA = null;
        }
        // The same world frame seen from the car: rotating by the inverse of q gives the car-local
        // orientation the joint should hold.
        Quaterniond frame2 = new Quaterniond(q).invert().mul(frame1World);

        GenericConstraintHandle existing = CONSTRAINTS.get(id);
        // Reuse needs a valid handle, the same mode and the same track body; Objects.equals treats
        // two null ids as a match. Only the frames move then, with no new constraint.
        if (existing != null && existing.isValid()
                && GLUE_MODE.get(id) == mode && Objects.equals(GLUE_BODY_A_ID.get(id), bodyAId)) {
            existing.setFrame1(pos1, frame1);
            existing.setFrame2(new Vector3d(localAnchor), frame2);
            return true;
        }
        // Any other case discards the old joint before building the new one.
        rebuildGuide(id, mode);

        // Axes the joint locks in each mode.
        Set<ConstraintJointAxis> locked = switch (mode) {
            // The frame's x column is the tangent, so RIGID leaves only sliding along the rail
            // free. PIVOT also frees yaw and pitch. ROLLING frees vertical motion and roll about
            // the tangent. ROLLING_HELD frees roll but keeps the vertical lock.
            case RIGID -> EnumSet.of(
                ConstraintJointAxis.LINEAR_Y, ConstraintJointAxis.LINEAR_Z,
                ConstraintJointAxis.ANGULAR_X, ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z);
            case PIVOT -> EnumSet.of(
                ConstraintJointAxis.LINEAR_Y, ConstraintJointAxis.LINEAR_Z,
                ConstraintJointAxis.ANGULAR_X);
            case ROLLING -> EnumSet.of(
                ConstraintJointAxis.LINEAR_Z,
                ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z);
            case ROLLING_HELD -> EnumSet.of(
                ConstraintJointAxis.LINEAR_Y, ConstraintJointAxis.LINEAR_Z,
                ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z);
        };
        GenericConstraintConfiguration config = new GenericConstraintConfiguration(
            pos1, new Vector3d(localAnchor), frame1, frame2, locked);
        GenericConstraintHandle handle =
            (GenericConstraintHandle) pipeline.addConstraint(bodyA, sub, config);
        // On a null handle nothing is recorded and true is still returned; the next call finds no
        // existing handle and tries again.
        if (handle != null) {
            CONSTRAINTS.put(id, handle);
            GLUE_MODE.put(id, mode);
            GLUE_BODY_A_ID.put(id, bodyAId);
        }
        return true;
    }

    /** Whether the rail point lies inside the level's sub-level container bounds. */
    static boolean railInDeadPlot(ServerSubLevel sub, Vector3d railPoint) {
        // A sub-level outside a server level never refuses the glue.
        if (!(sub.getLevel() instanceof ServerLevel sl)) return false;
        // A missing container never refuses the glue.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(sl);
        return container != null && container.inBounds(railPoint);
    }

    /** Clamp a glue target's per-tick rotation so the constraint anchor doesn't snap. */
    public static Quaterniond limitGlueRotation(UUID id, Quaterniond target) {
        Quaterniond last = LAST_GLUE_Q.get(id);
        Quaterniond out;
        // The first call for an id has nothing to clamp against and passes the target through.
        if (last == null) {
            out = new Quaterniond(target);
        } else {
            // The absolute dot product treats q and -q as the same rotation; Math.min keeps
            // rounding above 1 from giving NaN in acos.
            double dot = Math.abs(last.x * target.x + last.y * target.y + last.z * target.z + last.w * target.w);
            // Example: last is identity and target turns 0.5 rad, so dot ≈ cos 0.25 and the angle
            // is 0.5; that exceeds 0.15, so slerp goes 0.15 / 0.5 = 0.3 of the way and returns a
            // 0.15 rad turn.
            double angle = 2.0 * Math.acos(Math.min(1.0, dot));
            if (angle <= MAX_GLUE_STEP || angle < 1.0e-6) {
                out = new Quaterniond(target);
            } else {
                out = new Quaterniond(last).slerp(target, MAX_GLUE_STEP / angle).normalize();
            }
        }
        LAST_GLUE_Q.put(id, out);
        return out;
    }

    /** World quaternion whose columns are the car's forward, up, and lateral axes. */
    public static Quaterniond basisQuaternion(Vector3d forward, Vector3d up, Vector3d lateral) {
        Matrix3d m = new Matrix3d();
        m.setColumn(0, forward);
        m.setColumn(1, up);
        m.setColumn(2, lateral);
        // getNormalizedRotation normalizes the columns before extracting the rotation, so slightly
        // non-unit input axes still give a unit quaternion.
        return m.getNormalizedRotation(new Quaterniond());
    }

    /** Current glue mode name for status overlays, or "none". */
    public static String glueModeOf(ServerSubLevel sub) {
        // A null sub or a car with no record both read as "none".
        GlueMode mode = sub == null ? null : GLUE_MODE.get(sub.getUniqueId());
        return mode == null ? "none" : mode.name();
    }

    /** Drop the old handle before rebuilding; between two rolling modes the wheel supports are kept. */
    private static void rebuildGuide(UUID id, GlueMode next) {
        GlueMode previous = GLUE_MODE.get(id);
        // Between two rolling modes the records and the handle are dropped, but
        // WheelSupports.release is skipped, so the wheel supports survive the rebuild.
        if (next.rolls() && previous != null && previous.rolls()) {
            GLUE_MODE.remove(id);
            LAST_GLUE_Q.remove(id);
            GLUE_BODY_A_ID.remove(id);
            GenericConstraintHandle handle = CONSTRAINTS.remove(id);
            if (handle != null && handle.isValid()) handle.remove();
            return;
        }
        releaseConstraint(id);
    }

    /** Release the track constraint and its wheel supports. Missing entries are skipped. */
    public static void releaseConstraint(UUID id) {
        // Wheel supports go first, then every glue record, then the physics handle if it is still
        // valid.
        WheelSupports.release(id);
        GLUE_MODE.remove(id);
        LAST_GLUE_Q.remove(id);
        GLUE_BODY_A_ID.remove(id);
        GenericConstraintHandle handle = CONSTRAINTS.remove(id);
        if (handle != null && handle.isValid()) handle.remove();
    }

    /**
     * Drop constraint records whose train sub-level or track anchor is gone,
     * and return the ids of the live train sub-levels.
     */
    public static Set<UUID> sweepStaleConstraints() {
        // Live set: the car sub-level id of every registered train, with its level kept for the
        // track-anchor lookup below.
        Set<UUID> live = new HashSet<>();
        Map<UUID, ServerLevel> levels = new HashMap<>();
        for (SableTrain t : SableTrainRegistry.all()) {
            UUID id = t.car().subLevelId();
            if (id != null) {
                live.add(id);
                levels.put(id, t.level());
            }
        }
        // Stale ids are gathered first because releaseConstraint removes from CONSTRAINTS, which
        // would break iteration over its key set.
        List<UUID> stale = new ArrayList<>();
        for (UUID id : CONSTRAINTS.keySet()) {
            // A constraint is stale when its train is gone or its track sub level no longer exists.
            if (!live.contains(id) || BodyRef.of(levels.get(id), GLUE_BODY_A_ID.get(id)).absent()) stale.add(id);
        }
        for (UUID id : stale) releaseConstraint(id);
        // Also trims mode, rotation and anchor records that have no handle entry.
        GLUE_MODE.keySet().retainAll(live);
        LAST_GLUE_Q.keySet().retainAll(live);
        GLUE_BODY_A_ID.keySet().retainAll(live);
        // Other per-car caches are pruned to the same live set.
        WheelSupports.retain(live);
        CarriageRoll.retain(live);
        RidingBodyTrace.retain(live);
        CouplerTwist.retain(live);
        return live;
    }

    /**
     * Clear all glue records.
     */
    public static void clearAll() {
        // Resets the wheel-support, roll and coupler caches together with all four glue maps.
        WheelSupports.clearAll();
        CarriageRoll.clearAll();
        CouplerTwist.clearAll();
        CONSTRAINTS.clear();
        GLUE_MODE.clear();
        LAST_GLUE_Q.clear();
        GLUE_BODY_A_ID.clear();
    }

    /**
     * Cart-state store for the glue records: a re-railed cart loses its
     * constraint, other clearing events forget the driver's body state.
     */
    public static final CartStateStore STORE = new CartStateStore() {
        @Override public void forget(SableTrain train, UUID subId, CartEvent event) {
            // Events outside clears() leave the glue untouched.
            if (!clears(event)) return;
            // Only a re-rail drops the joint; the other clearing events forget the driver's body
            // state and leave the joint for later pruning.
            if (event == CartEvent.REERAILED) releaseConstraint(subId);
            else SableTrainDriver.forgetBodyState(train);
        }
        @Override public void retain(Set<UUID> trains, Set<UUID> subs) {
            // Trims the mode, rotation and anchor records to the given sub-level ids.
            GLUE_MODE.keySet().retainAll(subs);
            LAST_GLUE_Q.keySet().retainAll(subs);
            GLUE_BODY_A_ID.keySet().retainAll(subs);
        }
        @Override public String describe(UUID train, UUID sub) {
            // Empty when the car has neither a handle nor a mode, otherwise for example
            // "constraint=true mode=ROLLING".
            return !CONSTRAINTS.containsKey(sub) && !GLUE_MODE.containsKey(sub)
                ? "" : "constraint=" + CONSTRAINTS.containsKey(sub)
                + " mode=" + GLUE_MODE.get(sub);
        }
        @Override public boolean clears(CartEvent event) {
            // A cart counts as cleared when it moved, was re-railed, ghosted or removed.
            return event.moved()
                || event == CartEvent.REERAILED
                || event == CartEvent.GHOSTED
                || event == CartEvent.REMOVED;
        }
    };
}
