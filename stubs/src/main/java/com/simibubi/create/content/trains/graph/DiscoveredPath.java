// Stand-in for Create: com.simibubi.create.content.trains.graph.DiscoveredPath.
package com.simibubi.create.content.trains.graph;

import java.util.List;

import com.simibubi.create.content.trains.station.GlobalStation;

import net.createmod.catnip.data.Couple;

/** A path found to a station: its length, the station, and the directed edges to take. */
public class DiscoveredPath {
    public final double distance;
    public final double cost;
    public final GlobalStation destination;
    public final List<Couple<TrackNode>> path;

    public DiscoveredPath(double distance, double cost, GlobalStation destination, List<Couple<TrackNode>> path) {
        this.distance = distance;
        this.cost = cost;
        this.destination = destination;
        this.path = path;
    }
}
