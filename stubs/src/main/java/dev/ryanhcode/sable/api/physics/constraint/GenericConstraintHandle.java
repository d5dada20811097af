// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

public class GenericConstraintHandle {
}
