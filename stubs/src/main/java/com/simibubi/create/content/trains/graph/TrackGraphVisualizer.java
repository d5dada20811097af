// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraphVisualizer.
package com.simibubi.create.content.trains.graph;

public class TrackGraphVisualizer {
}
