// Stand-in for Sable: dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.
package dev.ryanhcode.sable.api.physics.handle;

public class RigidBodyHandle {
}
