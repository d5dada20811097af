// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

public class FreeConstraintHandle {
}
