// Stand-in for Sable: dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject, a free box body with a pose and a mass.
package dev.ryanhcode.sable.api.physics.object.box;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.companion.math.Pose3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class BoxPhysicsObject extends ArbitraryPhysicsObject implements PhysicsPipelineBody {
    private final Pose3d pose;
    private final Vector3d halfExtents;
    private final double mass;

    public BoxPhysicsObject(Pose3d pose, Vector3dc halfExtents, double mass) {
        this.pose = pose;
        this.halfExtents = new Vector3d(halfExtents);
        this.mass = mass;
    }

    public Pose3d getPose() {
        return this.pose;
    }

    /** A box has no attachments, so its pose is whatever the system moved it to. */
    @Override
    public void updatePose() {
    }

    @Override
    public boolean isRemoved() {
        return !this.isActive();
    }
}
