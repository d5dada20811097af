// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraphLocation.
package com.simibubi.create.content.trains.graph;

import net.createmod.catnip.data.Couple;

/** A spot on a graph: the edge given by its two node locations and a distance from the first. */
public class TrackGraphLocation {
    public TrackGraph graph;
    public Couple<TrackNodeLocation> edge;
    public double position;
}
