// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** A joint with every axis free, driven only by motors: anchors on each body and the relative frame. */
public record FreeConstraintConfiguration(Vector3dc position1, Vector3dc position2, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration<FreeConstraintHandle> {
    @Override
    public FreeConstraintHandle createHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB) {
        return new FreeConstraintHandle(bodyA, bodyB);
    }
}
