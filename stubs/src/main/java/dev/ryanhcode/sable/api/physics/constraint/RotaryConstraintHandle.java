// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

public class RotaryConstraintHandle extends PhysicsConstraintHandle {
    /** The hinge turns about its own X axis. */
    public static final ConstraintJointAxis DEFAULT_AXIS = ConstraintJointAxis.ANGULAR_X;

    public RotaryConstraintHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB) {
        super(bodyA, bodyB);
    }
}
