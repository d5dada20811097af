// Stand-in for Sable: dev.ryanhcode.sable.physics.impl.rapier.Rapier3D.
package dev.ryanhcode.sable.physics.impl.rapier;

public class Rapier3D {
}
