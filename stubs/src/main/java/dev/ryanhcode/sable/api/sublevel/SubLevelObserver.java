// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.SubLevelObserver.
package dev.ryanhcode.sable.api.sublevel;

public interface SubLevelObserver {
}
