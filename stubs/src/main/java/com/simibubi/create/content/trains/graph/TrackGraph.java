// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraph.
package com.simibubi.create.content.trains.graph;

public class TrackGraph {
}
