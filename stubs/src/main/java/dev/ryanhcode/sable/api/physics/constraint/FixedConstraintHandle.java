// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

public class FixedConstraintHandle {
}
