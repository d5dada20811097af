// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import org.joml.Vector3dc;

/** A hinge: an anchor and a turning axis on each body. */
public record RotaryConstraintConfiguration(Vector3dc position1, Vector3dc position2, Vector3dc axis1, Vector3dc axis2)
        implements PhysicsConstraintConfiguration<RotaryConstraintHandle> {
    @Override
    public RotaryConstraintHandle createHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB) {
        return new RotaryConstraintHandle(bodyA, bodyB, this);
    }
}
