// Stand-in for Sable: dev.ryanhcode.sable.physics.impl.rapier.rope.RapierRopeHandle.
package dev.ryanhcode.sable.physics.impl.rapier.rope;

public class RapierRopeHandle {
}
