// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.ForceGroups.
package dev.ryanhcode.sable.api.physics.force;

public class ForceGroups {
}
