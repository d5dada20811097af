// Stand-in for Sable: dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem.
package dev.ryanhcode.sable.sublevel.system;

public class SubLevelPhysicsSystem {
}
