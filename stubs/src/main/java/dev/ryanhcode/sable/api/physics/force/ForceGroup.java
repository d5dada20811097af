// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.ForceGroup.
package dev.ryanhcode.sable.api.physics.force;

public class ForceGroup {
}
