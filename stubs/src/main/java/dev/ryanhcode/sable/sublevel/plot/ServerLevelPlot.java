// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot.
package dev.ryanhcode.sable.sublevel.plot;

public class ServerLevelPlot {
}
