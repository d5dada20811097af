// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackNode.
package com.simibubi.create.content.trains.graph;

public class TrackNode {
}
