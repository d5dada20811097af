// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.SubLevelTrackingPlugin.
package dev.ryanhcode.sable.api.sublevel;

public interface SubLevelTrackingPlugin {
}
