// Stand-in for Sable: dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem.
package dev.ryanhcode.sable.sublevel.system;

public class SubLevelTrackingSystem {
}
