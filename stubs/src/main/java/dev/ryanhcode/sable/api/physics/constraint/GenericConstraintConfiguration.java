// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import java.util.EnumSet;
import java.util.Set;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** Anchor and frame on each body (in its plot space), with the axes locked from the start. */
public record GenericConstraintConfiguration(Vector3dc position1, Vector3dc position2, Quaterniondc frame1, Quaterniondc frame2,
        Set<ConstraintJointAxis> lockedAxes) implements PhysicsConstraintConfiguration<GenericConstraintHandle> {
    public GenericConstraintConfiguration(Vector3dc position1, Vector3dc position2, Quaterniondc frame1, Quaterniondc frame2) {
        this(position1, position2, frame1, frame2, EnumSet.noneOf(ConstraintJointAxis.class));
    }

    @Override
    public GenericConstraintHandle createHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB) {
        return new GenericConstraintHandle(bodyA, bodyB, this);
    }
}
