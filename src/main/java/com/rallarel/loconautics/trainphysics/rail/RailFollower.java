/*
 * Builds a Create TravellingPoint from a TrackGraphLocation by resolving the location's edge
 * endpoints to nodes on its graph. Callers such as locationBack in the spawner then move that
 * point along the track.
 */
package com.rallarel.loconautics.trainphysics.rail;

import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;

import org.jetbrains.annotations.Nullable;

/**
 * Turns graph locations into travelling points that can follow the track.
 */
public final class RailFollower {

    private RailFollower() {
    }

    /**
     * A travelling point on the location's edge, its position kept on the edge. Null when the
     * location has no graph, or its nodes or edge are not on that graph.
     */
    @Nullable
    public static TravellingPoint pointAt(TrackGraphLocation location) {
        if (location == null || location.graph == null || location.edge == null) return null;
        TrackNode node1 = location.graph.locateNode(location.edge.getFirst());
        TrackNode node2 = location.graph.locateNode(location.edge.getSecond());
        if (node1 == null || node2 == null) return null;
        // The edge is looked up from the first node to the second, so the point runs in the same
        // order as the location's edge pair.
        TrackEdge edge = location.graph.getConnectionsFrom(node1).get(node2);
        if (edge == null) return null;
        // The position is clamped into the edge's length. Example: 12 on a 10-long edge gives 10,
        // and -1 gives 0.
        double position = Math.max(0.0, Math.min(edge.getLength(), location.position));
        return new TravellingPoint(node1, node2, edge, position, false);
    }
}
