// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.
package dev.ryanhcode.sable.api.physics.constraint;

public class ConstraintJointAxis {
}
