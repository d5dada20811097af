// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.QueuedForceGroup.
package dev.ryanhcode.sable.api.physics.force;

public class QueuedForceGroup {
}
