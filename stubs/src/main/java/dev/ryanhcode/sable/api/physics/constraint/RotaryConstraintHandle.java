// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

public class RotaryConstraintHandle {
}
