package com.rallarel.loconautics.trainphysics.rail;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import org.joml.Vector3d;

/**
 * Snapshot of a train's rail presence and rail frame. {@link #modeOf} classifies the
 * train: RIGID (on-track, force-glued), PINNED (on-track, not force-glued), OTHER
 * (no car, derailed, physics, or an off-track bogey). The anchor and tangent come from
 * the bogey reference; when there is none the frame is empty with mode OTHER.
 */
public record RailFrame(RailFrame.Mode mode, Vector3d anchor, Vector3d tangent, Vector3d yawPerBlock,
                        Vector3d railVelocity, double speed) {
    public enum Mode { RIGID, PINNED, OTHER }

    /**
     * Minimum bogey span in blocks below which the turn rate is treated as zero.
     */
    private static final double CAR_EPS = 1e-6;

    public static Mode modeOf(SableTrain t) {
        if (t == null || t.car() == null || t.isDerailed() || t.isPhysics() || t.hasOffTrackBogey()) {
            return Mode.OTHER;
        }
        return SableTrainDriver.useForceGlue(t, t.car()) ? Mode.RIGID : Mode.PINNED;
    }

    /** Build the frame from the bogey reference; {@code none()} when there is none. */
    public static RailFrame of(ServerSubLevel host, SableTrain t) {
        Mode mode = modeOf(t);
        // A rigid-body handle is fetched only in on-track modes, so OTHER always yields none().
        RigidBodyHandle handle = mode == Mode.OTHER ? null : RigidBodyHandle.of(host);
        Vector3d[] ref = handle == null ? null : TrainRailAdvance.bogeyReference(host, t.car());
        if (ref == null) return none();

        Vector3d railVel = SableTrainDriver.railVelocityUnder(host, t.car());
        Vector3d vel = handle.getLinearVelocity(new Vector3d());
        // Forward speed relative to the rail under the car. With velocity (5,0,0), rail velocity
        // (1,0,0) and tangent (1,0,0), the speed is 4.
        double speed = vel.sub(railVel).dot(ref[1]);
        return new RailFrame(mode, ref[0], ref[1], yawPerBlock(t.car(), ref[1]), railVel, speed);
    }

    private static RailFrame none() {
        return new RailFrame(Mode.OTHER, new Vector3d(), new Vector3d(), new Vector3d(), new Vector3d(), 0.0);
    }

    /**
     * Per-block turn rate over the carriage span (first to last bogey of the chain): the
     * difference of the bogeys' rail tangents with its component along forward removed,
     * divided by the span, returned as forward × rate. Zero for fewer than two bogeys,
     * missing rail data, or a degenerate span.
     */
    private static Vector3d yawPerBlock(SableTrain.Car car, Vector3d forward) {
        List<SableTrain.Bogey> chain = car.chain();
        if (chain.size() < 2) return new Vector3d();
        SableTrain.Bogey drive = chain.get(chain.size() - 1); // last bogey in the chain
        SableTrain.Bogey back = chain.get(0);                 // first bogey in the chain

        Vector3d pFront = drive.rail().center();
        Vector3d pBack = back.rail().center();
        Vector3d tf = TrainRailAdvance.railTangentOf(drive);
        Vector3d tb = TrainRailAdvance.railTangentOf(back);
        if (pFront == null || pBack == null || tf == null || tb == null) return new Vector3d();

        double span = pFront.distance(pBack);
        if (span < CAR_EPS) return new Vector3d();

        // Both tangents are flipped to point along forward, so their difference measures turning
        // and not direction sign.
        if (tf.dot(forward) < 0) tf.negate();
        if (tb.dot(forward) < 0) tb.negate();

        Vector3d dTwist = tf.sub(tb, new Vector3d());
        // The component of the difference along forward is removed, then the result is divided by
        // span. With forward (1,0,0), tf (1,0,0), tb (0.98,0,-0.2) and span 4, the rate is
        // (0,0,0.05), and forward × rate is (0,-0.05,0).
        Vector3d rate = dTwist.sub(new Vector3d(forward).mul(forward.dot(dTwist)), new Vector3d()).div(span);
        return forward.cross(rate, new Vector3d());
    }
}
