// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

public class FreeConstraintHandle extends PhysicsConstraintHandle {
    public FreeConstraintHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB) {
        super(bodyA, bodyB);
    }
}
