// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** A weld: anchors on each body and their fixed relative orientation. */
public record FixedConstraintConfiguration(Vector3dc position1, Vector3dc position2, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration<FixedConstraintHandle> {
    @Override
    public FixedConstraintHandle createHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB) {
        return new FixedConstraintHandle(bodyA, bodyB);
    }
}
