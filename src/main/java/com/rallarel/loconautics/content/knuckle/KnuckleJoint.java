package com.rallarel.loconautics.content.knuckle;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A knuckle pair: one spring along the line between the two hinges, easing from the starting gap towards
 * {@link KnuckleTuning#REST_LENGTH}. {@code derailed} comes from {@link SableTrain#isDerailed()}.
 */
public final class KnuckleJoint {

    /** Length error past which both bodies are woken. */
    private static final double WAKE_ERROR = 0.002;

    /**
     * Minimum game ticks between trace lines for one joint. traced starts at 0, so the first line
     * logs once game time reaches 20.
     */
    private static final long TRACE_TICKS = 20;

    private KnuckleJoint() {
    }

    /** A live constraint plus the ids of the two sublevels it joins. */
    public static final class Live {
        private final GenericConstraintHandle handle;
        private final UUID subA;
        private final UUID subB;
        /**
         * Game time of this joint's last trace line.
         */
        private long traced;

        private Live(GenericConstraintHandle handle, UUID subA, UUID subB) {
            this.handle = handle;
            this.subA = subA;
            this.subB = subB;
        }
    }

    /**
     * Every live joint, for {@link #releaseAllFor}.
     */
    private static final Set<Live> ALL = ConcurrentHashMap.newKeySet();

    /**
     * Create or update the spring between the two hinges.
     *
     * <p>Passing a live {@code existing} rewrites its frames in place. {@code null} or a dead one creates.</p>
     *
     * @param existing     this side's live handle, or null
     * @param hingeA       local tip on {@code subA}
     * @param hingeB       local tip on {@code subB}
     * @return the handle that is live after this call, or null when the sublevels cannot hold one
     */
    public static Live hold(Live existing, ServerSubLevel subA, Vector3dc hingeA, ServerSubLevel subB,
            Vector3dc hingeB, double startGap, double gain) {
        // A removed sublevel frees the old constraint and returns null, so the caller must drop
        // its handle.
        if (subA.isRemoved() || subB.isRemoved()) {
            release(existing);
            return null;
        }

        Vector3d a = subA.logicalPose().transformPosition(new Vector3d(hingeA));
        Vector3d b = subB.logicalPose().transformPosition(new Vector3d(hingeB));
        Vector3d line = b.sub(a, new Vector3d());
        double gap = line.length();
        // A gap under 1e-6 cannot be normalized. The handle is kept and not rewritten.
        if (gap < 1e-6) {
            return existing; // Nothing to point at.
        }
        line.div(gap);

        ServerSubLevelContainer container = SubLevelContainer.getContainer(subA.getLevel());
        MassData massA = subA.getMassTracker();
        MassData massB = subB.getMassTracker();
        // Without a container or valid masses, the reduced mass below has no meaning. The previous
        // handle, possibly null, comes back untouched.
        if (container == null || massA.isInvalid() || massB.isInvalid()) {
            return existing;
        }

        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        // A handle invalidated on the physics side is replaced, not rewritten.
        Live live = (existing == null || !existing.handle.isValid())
                ? create(pipeline, subA, hingeA, subB, hingeB) : existing;
        if (live == null) {
            return null;
        }

        Quaterniond frame = aimedFrame(line);
        // The conjugate of each body orientation times the world frame gives the shared frame in
        // that body's local space. LINEAR_X then runs along the hinge line on both sides.
        Quaterniond inA = new Quaterniond(subA.logicalPose().orientation()).conjugate().mul(frame);
        Quaterniond inB = new Quaterniond(subB.logicalPose().orientation()).conjugate().mul(frame);
        live.handle.setFrame1(hingeA, inA);
        // Gain 0 keeps startGap and gain 1 reaches REST_LENGTH. For example, startGap 2.5 with
        // gain 0.5 gives 2.25.
        double spring = startGap + (KnuckleTuning.REST_LENGTH - startGap) * gain;
        live.handle.setFrame2(hingeB, inB);

        // Wake only when the gap is noticeably off the target length, not every scan.
        if (Math.abs(gap - spring) > WAKE_ERROR) {
            pipeline.wakeUp(subA);
            pipeline.wakeUp(subB);
        }

        // Reduced mass of the pair: masses 2 and 2 give 1. Times MAX_ACCEL it caps the motor
        // force, 60 in that case.
        double reduced = massA.getMass() * massB.getMass() / (massA.getMass() + massB.getMass());
        // Damping of 2·sqrt(k) is critical for unit mass. At the default stiffness of 20000 it is
        // about 282.8.
        live.handle.setMotor(
                ConstraintJointAxis.LINEAR_X, spring,
                KnuckleTuning.springStiffness, 2.0 * Math.sqrt(KnuckleTuning.springStiffness),
                true,
                reduced * KnuckleTuning.MAX_ACCEL);

        long now = subA.getLevel().getGameTime();
        if (KnuckleTuning.trace && now - live.traced >= TRACE_TICKS) {
            live.traced = now;
            LoconauticsConstants.LOGGER.info("[knuckle] joint gap=" + KnuckleTuning.fmt(gap)
                    + " length=" + KnuckleTuning.fmt(spring));
        }
        return live;
    }

    /** Whether the train on this sublevel is derailed. */
    public static boolean derailed(ServerSubLevel sub) {
        // A sublevel with no registered train counts as not derailed.
        SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
        return train != null && train.isDerailed();
    }

    private static Live create(PhysicsPipeline pipeline, ServerSubLevel subA, Vector3dc hingeA,
            ServerSubLevel subB, Vector3dc hingeB) {
        // Identity orientations: hold() writes both frames right after creation.
        GenericConstraintConfiguration configuration = new GenericConstraintConfiguration(
                new Vector3d(hingeA), new Vector3d(hingeB), new Quaterniond(), new Quaterniond());
        GenericConstraintHandle handle =
                (GenericConstraintHandle) pipeline.addConstraint(subA, subB, configuration);
        if (handle == null) {
            return null;
        }
        // The two joined bodies do not collide with each other.
        handle.setContactsEnabled(false);
        // Sublevel ids are stored so releaseAllFor can match by UUID alone.
        Live live = new Live(handle, subA.getUniqueId(), subB.getUniqueId());
        ALL.add(live);
        return live;
    }

    /** World rotation with +X along the hitch, +Y up, +Z across. */
    private static Quaterniond aimedFrame(Vector3d line) {
        // For a near-vertical line, crossing with +Y gives nearly zero, so +X seeds the up vector
        // instead.
        Vector3d up = Math.abs(line.y) > 0.99 ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
        Vector3d across = line.cross(up, new Vector3d()).normalize();
        // The recomputed up is exactly perpendicular to the line. Columns line, up and across form
        // a right-handed orthonormal basis.
        up = across.cross(line, new Vector3d());
        Matrix3d basis = new Matrix3d();
        basis.setColumn(0, line);
        basis.setColumn(1, up);
        basis.setColumn(2, across);
        return basis.getNormalizedRotation(new Quaterniond());
    }

    public static void release(Live live) {
        if (live == null) {
            return;
        }
        // The joint leaves ALL first, and the handle is removed only while still valid. Releasing
        // twice, or releasing a dead handle, does nothing more.
        ALL.remove(live);
        if (live.handle.isValid()) {
            live.handle.remove();
        }
    }

    /**
     * Tear down every joint involving the given sublevel, keyed on {@link Live#subA}/{@link Live#subB}.
     */
    public static void releaseAllFor(UUID body) {
        // ConcurrentHashMap key-set iterators are weakly consistent, so release removing entries
        // mid-loop does not throw.
        for (Live live : ALL) {
            if (live.subA.equals(body) || live.subB.equals(body)) {
                release(live);
            }
        }
    }

    /**
     * Forget every tracked joint and clear the rail coupler state.
     */
    public static void clear() {
        KnuckleRailCoupler.clear();
        // Handles are only forgotten here; they are not removed from the physics pipeline.
        ALL.clear();
    }
}
