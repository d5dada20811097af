// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

public class PhysicsConstraintHandle {
}
