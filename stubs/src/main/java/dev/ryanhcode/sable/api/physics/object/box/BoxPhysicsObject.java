// Stand-in for Sable: dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject.
package dev.ryanhcode.sable.api.physics.object.box;

public class BoxPhysicsObject {
}
