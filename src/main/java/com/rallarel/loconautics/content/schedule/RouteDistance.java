/*
 * Measures how far a TravellingPoint is from a target location on a Create track graph, following
 * a route given as a list of node-pair hops. It can also walk that route ahead, reporting each
 * edge with its distance from the point. measure handles a target on the point's own edge
 * directly; otherwise it asks startOf which hop to begin from and how much of the point's edge
 * lies before it, then sums hop lengths until it meets the target edge. walkAhead reuses startOf
 * but stops at a horizon instead of a target. All methods are static and keep no state.
 */
package com.rallarel.loconautics.content.schedule;

import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.List;

import net.createmod.catnip.data.Couple;

public final class RouteDistance {
    /** Distance reported when the target cannot be measured. */
    public static final double UNKNOWN = -1.0;

    private RouteDistance() {}

    /**
     * Pairs a distance with a text trail of how it was found; known() treats exactly -1.0 as a
     * failed measurement, the same value as UNKNOWN.
     */
    public record Measure(double distance, String reason) {

        public boolean known() {
            return distance != -1.0;
        }

        static Measure unknown(String reason) {
            return new Measure(-1.0, reason);
        }
    }

    /** Distance left to the target along the route, or -1 when it cannot be measured. */
    public static double remaining(TravellingPoint point, TrackGraph graph, List<Couple<TrackNode>> route, TrackGraphLocation target) {
        // Drops the reason, so callers tell failure from a real distance only by comparing against
        // -1.
        return measure(point, graph, route, target).distance();
    }

    /** Walks from the point along the route to the target, keeping a reason that explains how the result came about. */
    public static Measure measure(TravellingPoint point, TrackGraph graph, List<Couple<TrackNode>> route, TrackGraphLocation target) {
        // Every later step dereferences these, so any missing piece gives an unknown result
        // instead of an exception.
        if (point == null || point.edge == null || point.node1 == null || point.node2 == null || graph == null || target == null || target.edge == null)
            return Measure.unknown("no point, no graph or no target");

        TrackNodeLocation targetFrom = target.edge.getFirst();
        TrackNodeLocation targetTo = target.edge.getSecond();
        // A target on the point's own edge is measured straight along that edge before the route
        // is consulted, so this case works even with a null or empty route.
        if (onEdge(point, targetFrom, targetTo))
            return new Measure(Math.max(0, alongTo(point, targetFrom, target.position)), "on the target edge");
        if (route == null || route.isEmpty())
            return Measure.unknown("off the target edge with no route to walk");

        Start start = startOf(point, route);
        if (start.index() < 0)
            return Measure.unknown("neither end of " + describe(point) + " starts a hop of the route");

        double distance = start.total();
        String how = start.how();
        // Example: start total 3, one hop of length 10, then the target hop run the same way with
        // target.position 4 gives 3 + 10 + 4 = 17.
        for (int i = start.index(); i < route.size(); i++) {
            Couple<TrackNode> hop = route.get(i);
            TrackEdge edge = graph.getConnection(hop);
            if (edge == null)
                return Measure.unknown(how + ", but hop " + i + " has no edge in the graph");
            if (isTargetEdge(hop, targetFrom, targetTo)) {
                // The hop may run opposite to the target edge's stored order; then the position is
                // counted from the other end, so on a 12-long edge position 4 becomes 8.
                boolean sameWay = hop.getFirst().getLocation().equals(targetFrom);
                double offset = sameWay ? target.position : edge.getLength() - target.position;
                return new Measure(distance + offset, how + ", target on hop " + i + String.format(", %.2f to that hop plus %.2f into it", distance, offset));
            }
            distance += edge.getLength();
        }
        // Reached when the target edge is absent from the route or lies only before the start hop.
        return Measure.unknown(how + ", but the target edge is not in the rest of the route");
    }

    private record Start(int index, double total, String how) {}

    /**
     * Callback for walkAhead, given each edge and the distance from the point to where it enters
     * that edge, which is 0 for the point's own edge.
     */
    public interface EdgeAhead {
        void accept(TrackEdge edge, double metersAhead);
    }

    /** Visits the point's own edge, then each route edge ahead with the distance to its start, until the horizon. */
    public static void walkAhead(TravellingPoint point, TrackGraph graph, List<Couple<TrackNode>> route, double horizonMeters, EdgeAhead visit) {
        if (point == null || point.edge == null || point.node1 == null || point.node2 == null || graph == null)
            return;
        // The point's own edge is always reported first, even when there is no route.
        visit.accept(point.edge, 0);
        if (route == null || route.isEmpty())
            return;
        Start walk = startOf(point, route);
        double walked = walk.total();
        // A negative start index means neither node of the point begins a hop, and the loop then
        // runs no iteration. The horizon is checked before each edge, so the last edge visited may
        // start inside the horizon and reach past it.
        for (int i = Math.max(0, walk.index()); walk.index() >= 0 && i < route.size() && walked < horizonMeters; i++) {
            TrackEdge edge = graph.getConnection(route.get(i));
            if (edge == null)
                return;
            visit.accept(edge, walked);
            walked += edge.getLength();
        }
    }

    /** The first route hop to walk from the point, and how much of the point's own edge lies before it. */
    private static Start startOf(TravellingPoint point, List<Couple<TrackNode>> route) {
        // Hops are matched by node identity here, whereas onEdge compares node locations.
        int onThisEdge = indexOfEdge(route, point.node1, point.node2);
        if (onThisEdge >= 0) {
            // If the hop runs node1 to node2, the point heads toward node2 and what remains is
            // length minus position; otherwise it heads to node1 and the remainder is position.
            // Starting at the next index keeps the own edge from being counted twice.
            boolean sameWay = route.get(onThisEdge).getFirst() == point.node1;
            return new Start(onThisEdge + 1,
                    sameWay ? point.edge.getLength() - point.position : point.position,
                    "on route hop " + onThisEdge + (sameWay ? " the same way round" : " the other way round"));
        }
        // When the own edge is not a hop, a hop leaving node2 is tried before one leaving node1;
        // if neither exists the index stays -1, which measure reports as unknown.
        int leaving = indexOfHopFrom(route, point.node2);
        if (leaving >= 0)
            return new Start(leaving, point.edge.getLength() - point.position, "route leaves by node2 at hop " + leaving);
        leaving = indexOfHopFrom(route, point.node1);
        return new Start(leaving, point.position, "route leaves by node1 at hop " + leaving);
    }

    public static String describe(TravellingPoint point) {
        if (point == null || point.node1 == null || point.node2 == null || point.edge == null)
            return "no rail point";
        return point.node1.getLocation().getLocation() + " to " + point.node2.getLocation().getLocation()
                + String.format(" at %.2f of %.2f", point.position, point.edge.getLength());
    }

    public static String describe(TrackGraphLocation loc) {
        if (loc == null || loc.edge == null)
            return "no target";
        return loc.edge.getFirst().getLocation() + " to " + loc.edge.getSecond().getLocation()
                + String.format(" at %.2f", loc.position);
    }

    /** The hops as "X>Y" pieces, capped so a long route can't drown the line. */
    public static String describeRoute(List<Couple<TrackNode>> route) {
        if (route == null)
            return "no route";
        if (route.isEmpty())
            return "empty route, the stop is on this edge";
        StringBuilder out = new StringBuilder(route.size() + " hops");
        // Writes only the first six hops; " ..." marks that more follow.
        for (int i = 0; i < route.size() && i < 6; i++)
            out.append(i == 0 ? ": " : " then ").append(route.get(i).getFirst().getLocation().getLocation())
                    .append(">").append(route.get(i).getSecond().getLocation().getLocation());
        return route.size() > 6 ? out.append(" ...").toString() : out.toString();
    }

    /** How far past the point the target sits along the point's own edge; NaN when it is not on that edge. */
    public static double signedOnEdge(TravellingPoint point, TrackGraphLocation target) {
        if (point == null || point.edge == null || point.node1 == null || point.node2 == null
                || target == null || target.edge == null || !onEdge(point, target.edge.getFirst(), target.edge.getSecond()))
            return Double.NaN;
        // Maps the target into the point's node1-to-node2 frame, so a positive result lies toward
        // node2. Example: edge length 20, point at 5, target stored reversed at 4 gives 16 - 5 =
        // 11.
        boolean sameWay = point.node1.getLocation().equals(target.edge.getFirst());
        double inEdge = sameWay ? target.position : point.edge.getLength() - target.position;
        return inEdge - point.position;
    }

    /** Same edge, either node order. */
    public static boolean onTargetEdge(TravellingPoint point, TrackGraphLocation target) {
        if (point == null || point.node1 == null || point.node2 == null || target == null || target.edge == null)
            return false;
        return onEdge(point, target.edge.getFirst(), target.edge.getSecond());
    }

    private static boolean onEdge(TravellingPoint point, TrackNodeLocation a, TrackNodeLocation b) {
        TrackNodeLocation n1 = point.node1.getLocation();
        TrackNodeLocation n2 = point.node2.getLocation();
        return (n1.equals(a) && n2.equals(b)) || (n1.equals(b) && n2.equals(a));
    }

    /** Distance from the point (at {@code point.position} along its edge) to a target sitting on the same
     * edge, measured along the edge whichever way the point faces. */
    private static double alongTo(TravellingPoint point, TrackNodeLocation targetFrom, double targetPosition) {
        // Uses the same frame mapping as signedOnEdge, but the absolute value discards which side
        // of the point the target is on.
        boolean sameWay = point.node1.getLocation().equals(targetFrom);
        double targetOnPoint = sameWay ? targetPosition : point.edge.getLength() - targetPosition;
        return Math.abs(targetOnPoint - point.position);
    }

    /** Whether the hop is the target edge, in either direction. */
    private static boolean isTargetEdge(Couple<TrackNode> hop, TrackNodeLocation targetFrom, TrackNodeLocation targetTo) {
        TrackNodeLocation f = hop.getFirst().getLocation();
        TrackNodeLocation s = hop.getSecond().getLocation();
        return (f.equals(targetFrom) && s.equals(targetTo)) || (f.equals(targetTo) && s.equals(targetFrom));
    }

    private static int indexOfEdge(List<Couple<TrackNode>> route, TrackNode n1, TrackNode n2) {
        for (int i = 0; i < route.size(); i++) {
            Couple<TrackNode> hop = route.get(i);
            if ((hop.getFirst() == n1 && hop.getSecond() == n2) || (hop.getFirst() == n2 && hop.getSecond() == n1))
                return i;
        }
        return -1;
    }

    private static int indexOfHopFrom(List<Couple<TrackNode>> route, TrackNode node) {
        for (int i = 0; i < route.size(); i++) {
            if (route.get(i).getFirst() == node)
                return i;
        }
        return -1;
    }
}
