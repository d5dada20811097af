// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder.
package dev.ryanhcode.sable.sublevel.plot;

public class PlotChunkHolder {
}
