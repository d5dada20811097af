// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis, the six degrees of freedom of a joint.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.List;

public enum ConstraintJointAxis {
    LINEAR_X,
    LINEAR_Y,
    LINEAR_Z,
    ANGULAR_X,
    ANGULAR_Y,
    ANGULAR_Z;

    public static final List<ConstraintJointAxis> LINEAR = List.of(LINEAR_X, LINEAR_Y, LINEAR_Z);
    public static final List<ConstraintJointAxis> ANGULAR = List.of(ANGULAR_X, ANGULAR_Y, ANGULAR_Z);
}
