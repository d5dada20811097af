package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reads the motion of the sub-level a rail sits on and pushes back on it, so that a train
 * moving with its host is measured relative to it.
 */
public final class TrackHostMotion {
    private TrackHostMotion() {}

    /**
     * The velocity of a rail point on the host, or zero when there is no host.
     * The world point is converted into the host's plot space before the query.
     */
    public static Vector3d railVelocity(ServerLevel level, ServerSubLevel host, Vector3dc worldPoint,
            Vector3d dest) {
        // With no host the rail counts as still, so relative velocity is plain body velocity.
        if (host == null || level == null || worldPoint == null)
            return dest.zero();
        // The host velocity query takes a point in the host's plot space, not world space.
        Vector3d bodyPoint = host.logicalPose().transformPositionInverse(new Vector3d(worldPoint), new Vector3d());
        return Sable.HELPER.getVelocity(level, host, bodyPoint, dest);
    }

    /** The body's velocity along {@code tangent}, relative to the rail point's velocity. */
    public static double relativeAlongTrack(ServerLevel level, ServerSubLevel host, Vector3dc worldPoint,
            Vector3dc bodyVelocity, Vector3dc tangent) {
        Vector3d rail = railVelocity(level, host, worldPoint, new Vector3d());
        // Positive when the body outruns the rail point in the tangent's direction.
        return new Vector3d(bodyVelocity).sub(rail).dot(tangent);
    }

    /**
     * Apply the opposite of a world-space impulse to the host sub-level at a world-space point.
     *
     * @param worldImpulse the impulse applied to the car; the host receives its negation
     */
    public static void pushHost(ServerSubLevel host, Vector3dc worldPoint,
            Vector3dc worldImpulse) {
        if (host == null || worldPoint == null)
            return;
        var handle = RigidBodyHandle.of(host);
        if (handle == null)
            return;
        Vector3d bodyPoint = host.logicalPose().transformPositionInverse(new Vector3d(worldPoint), new Vector3d());
        // Reaction impulse, rotated into the host's local frame.
        Vector3d bodyImpulse = new Quaterniond(host.logicalPose().orientation()).conjugate()
                .transform(new Vector3d(worldImpulse).negate(), new Vector3d());
        // Equal and opposite to the car's impulse, so the car and host exchange momentum.
        handle.applyImpulseAtPoint(bodyPoint, bodyImpulse);
        // The trace gets the world-space reaction, not the local one applied.
        ForceTrace.impulse(host, ForceSource.HOST_REACTION,
                new Vector3d(worldImpulse).negate(), worldPoint,
                "a car riding this body pushed back on it");
    }
}
