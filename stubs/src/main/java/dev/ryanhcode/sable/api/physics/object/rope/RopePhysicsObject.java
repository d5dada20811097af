// Stand-in for Sable: dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject.
package dev.ryanhcode.sable.api.physics.object.rope;

public class RopePhysicsObject {
}
