// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration.
package dev.ryanhcode.sable.api.physics.constraint;

public class RotaryConstraintConfiguration {
}
