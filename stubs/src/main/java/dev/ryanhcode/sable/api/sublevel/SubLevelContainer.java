// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.SubLevelContainer.
package dev.ryanhcode.sable.api.sublevel;

public class SubLevelContainer {
}
