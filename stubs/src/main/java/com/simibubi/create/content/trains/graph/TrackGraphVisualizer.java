// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraphVisualizer.
package com.simibubi.create.content.trains.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Debug outlines of a graph; drawing needs a client, so what would be drawn is recorded. */
public class TrackGraphVisualizer {
    /** The signal group of each edge outlined last. */
    public static final Map<TrackEdge, UUID> SHOWN_GROUPS = new HashMap<>();

    /** Outlines every edge of the graph in the colour of its signal group. */
    public static void visualiseSignalEdgeGroups(TrackGraph graph) {
        SHOWN_GROUPS.clear();
        for (TrackNodeLocation location : graph.getNodes()) {
            Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(graph.locateNode(location));
            if (connections != null)
                for (TrackEdge edge : connections.values())
                    SHOWN_GROUPS.put(edge, edge.getEdgeData().getEffectiveEdgeGroupId(graph));
        }
    }
}
