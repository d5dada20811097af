// Stand-in for Create: com.simibubi.create.content.trains.graph.EdgeData.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

/** The edge points on one edge, ordered by their distance from node1, and the edge's signal group. */
public class EdgeData {
    private final TrackEdge edge;
    private final List<TrackEdgePoint> points = new ArrayList<>();
    public UUID singleSignalGroup;
    /** The edges this one crosses, with the crossings (distance along this edge, along the other). */
    public final Map<TrackEdge, Collection<double[]>> intersections = new HashMap<>();

    public EdgeData(TrackEdge edge) {
        this.edge = edge;
    }

    public List<TrackEdgePoint> getPoints() {
        return points;
    }

    public boolean hasPoints() {
        return !points.isEmpty();
    }

    public boolean hasSignalBoundaries() {
        for (TrackEdgePoint point : points)
            if (point instanceof SignalBoundary)
                return true;
        return false;
    }

    /** The signal group of an edge without boundaries; null when boundaries split it. */
    public UUID getEffectiveEdgeGroupId(TrackGraph graph) {
        // The graph argument is ignored here; Create's version gives the graph's own id for an
        // edge in the passive group.
        return hasSignalBoundaries() ? null : singleSignalGroup;
    }

    /** The signal group at a distance along the edge: beyond the last boundary passed, or before the first. */
    public UUID getGroupAtPosition(TrackGraph graph, double position) {
        if (!hasSignalBoundaries())
            return getEffectiveEdgeGroupId(graph);
        SignalBoundary first = null;
        SignalBoundary passed = null;
        for (TrackEdgePoint point : points) {
            if (!(point instanceof SignalBoundary boundary))
                continue;
            if (first == null)
                first = boundary;
            if (boundary.getLocationOn(edge) <= position)
                passed = boundary;
        }
        return passed != null ? passed.getGroup(edge.node2) : first.getGroup(edge.node1);
    }

    public void addPoint(TrackEdgePoint point) {
        double at = point.getLocationOn(edge);
        int i = 0;
        while (i < points.size() && points.get(i).getLocationOn(edge) <= at)
            i++;
        points.add(i, point);
    }

}
