// Stand-in for Sable: dev.ryanhcode.sable.api.physics.force.ForceTotal.
package dev.ryanhcode.sable.api.physics.force;

public class ForceTotal {
}
