// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration.
package dev.ryanhcode.sable.api.physics.constraint;

public class FreeConstraintConfiguration {
}
