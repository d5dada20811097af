// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.LevelPlot.
package dev.ryanhcode.sable.sublevel.plot;

public class LevelPlot {
}
