// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration.
package dev.ryanhcode.sable.api.physics.constraint;

public class GenericConstraintConfiguration {
}
