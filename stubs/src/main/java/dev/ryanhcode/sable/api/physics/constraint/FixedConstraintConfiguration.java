// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration.
package dev.ryanhcode.sable.api.physics.constraint;

public class FixedConstraintConfiguration {
}
