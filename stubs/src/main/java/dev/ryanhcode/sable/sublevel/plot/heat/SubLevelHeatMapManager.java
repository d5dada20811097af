// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager.
package dev.ryanhcode.sable.sublevel.plot.heat;

public class SubLevelHeatMapManager {
}
