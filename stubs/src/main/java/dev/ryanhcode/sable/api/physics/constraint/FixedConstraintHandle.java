// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

public class FixedConstraintHandle extends PhysicsConstraintHandle {
    public FixedConstraintHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB) {
        super(bodyA, bodyB);
    }
}
