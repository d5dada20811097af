// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackEdge.
package com.simibubi.create.content.trains.graph;

public class TrackEdge {
}
