// Stand-in for Sable: the common shape of a joint configuration; H is the handle the pipeline returns for it.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

public interface PhysicsConstraintConfiguration<H extends PhysicsConstraintHandle> {
    /** Builds the handle that keeps this joint between body A (null for the world) and body B. */
    H createHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB);
}
