package com.rallarel.loconautics.content.schedule;

import com.google.common.collect.ImmutableList;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;

import org.jetbrains.annotations.Nullable;

/**
 * Planning helpers for turning a wanted stop into a concrete {@link SchedulePath}.
 */
public final class SchedulePlanner {

    private SchedulePlanner() {}

    /**
     * The distance to {@code loc} when it lies on the edge the point is riding, or {@link Double#NaN} when the
     * point rides another edge or has already passed it.
     * <p>
     * Positive when the edge is ridden from {@code a} to {@code b}, negative when ridden the other way.
     */
    public static double aheadOnCurrentEdge(TravellingPoint leading, TrackNode a, TrackNode b, TrackGraphLocation loc) {
        // A null point, or a point off any edge, gives NaN.
        if (leading == null || leading.edge == null)
            return Double.NaN;
        if (leading.node1 == a && leading.node2 == b) {
            // Station at 30 with the point at 12 gives 18. A result of 0 or less counts as passed
            // and gives NaN.
            double ahead = loc.position - leading.position;
            return ahead > 0 ? ahead : Double.NaN;
        }
        if (leading.node1 == b && leading.node2 == a) {
            // loc.position is measured from a, so its distance from b is length minus
            // loc.position. With length 40, loc at 10 and the point at 35 the result is -5; with
            // the point at 20 it is NaN.
            double behind = leading.position - (leading.edge.getLength() - loc.position);
            return behind > 0 ? -behind : Double.NaN;
        }
        return Double.NaN;
    }

    public static TrackGraphLocation locationOf(TrackGraph graph, GlobalStation station) {
        TrackGraphLocation loc = new TrackGraphLocation();
        loc.graph = graph;
        loc.edge = station.edgeLocation;
        loc.position = station.position;
        return loc;
    }

    /**
     * The route from {@code from} to {@code loc}. Null when the location's nodes are missing or no route
     * reaches it.
     */
    @org.jetbrains.annotations.Nullable
    public static SchedulePath planTo(TrackGraph graph, TravellingPoint from, TrackGraphLocation loc, @org.jetbrains.annotations.Nullable GlobalStation station, boolean directed) {
        return planTo(graph, from, loc, station, directed, SchedulePathfinder.Routing.NONE);
    }

    /**
     * As {@link #planTo(TrackGraph, TravellingPoint, TrackGraphLocation, GlobalStation, boolean)}, with the given
     * routing options.
     */
    @org.jetbrains.annotations.Nullable
    public static SchedulePath planTo(TrackGraph graph, TravellingPoint from, TrackGraphLocation loc, @org.jetbrains.annotations.Nullable GlobalStation station, boolean directed, SchedulePathfinder.Routing routing) {
        // Either node missing from this graph ends planning with null.
        TrackNode a = graph.locateNode(loc.edge.getFirst());
        TrackNode b = graph.locateNode(loc.edge.getSecond());
        if (a == null || b == null)
            return null;
        double ahead = aheadOnCurrentEdge(from, a, b, loc);
        // A target ahead on the current edge needs no route; the sign gives the direction.
        if (!Double.isNaN(ahead))
            return new SchedulePath(loc, ahead > 0 ? 1 : -1, ImmutableList.of(), station);
        // a directed target only accepts its edge in its own direction
        SchedulePathfinder.Path found = directed
            ? SchedulePathfinder.find(graph, from, a, b, true, routing)
            : SchedulePathfinder.find(graph, from, a, b, false, routing);
        if (found == null)
            return null;
        // With a null consumer, failures are silent. When a hop cannot be laid out, the full route
        // is used instead.
        SchedulePath turntable = toTurntable(graph, found, null);
        return turntable != null ? turntable : new SchedulePath(loc, found.direction(), found.edges(), station);
    }

    /**
     * Build the {@link SchedulePath} up to the first turntable a found route crosses, or null when it crosses
     * none or the turntable leg cannot be laid out.
     */
    @org.jetbrains.annotations.Nullable
    public static SchedulePath toTurntable(TrackGraph graph, SchedulePathfinder.Path found, @org.jetbrains.annotations.Nullable Consumer<String> reject) {
        TurntableRegistry.Exit hop = found.hop();
        if (hop == null)
            return null;
        // Copied so that appending the plate edges leaves found's list untouched.
        List<Couple<TrackNode>> route = new ArrayList<>(found.edgesToHop());
        if (hop.entry())
            return toLegEnd(graph, found, hop, route, reject);
        // The plate route is walked from the entry head the hop recorded.
        List<Couple<TrackNode>> plateRoute = TurntableRegistry.plateRouteFrom(graph, hop.plate(), hop.entryHead());
        if (plateRoute == null || plateRoute.isEmpty()) {
            reject(reject, "no chain of plate edges leads across the turntable");
            return null;
        }
        TrackGraphLocation center = TurntableRegistry.centerOf(graph, plateRoute);
        if (center == null) {
            reject(reject, "the turntable has no measurable center");
            return null;
        }
        route.addAll(plateRoute);
        // The stop is the turntable's center, so no station is attached.
        return new SchedulePath(center, found.direction(), route, null, hop);
    }

    /**
     * For a turntable entry: the route stops at the end of the leg leading onto the turntable.
     */
    @org.jetbrains.annotations.Nullable
    private static SchedulePath toLegEnd(TrackGraph graph, SchedulePathfinder.Path found, TurntableRegistry.Exit hop, List<Couple<TrackNode>> route, @org.jetbrains.annotations.Nullable Consumer<String> reject) {
        // The stop sits at the far end of the approach edge, at worldHead, since position equals
        // the edge's length.
        TrackNode from = graph.locateNode(hop.approachFrom());
        TrackNode end = graph.locateNode(hop.worldHead());
        TrackEdge approach = from == null || end == null ? null : graph.getConnection(Couple.create(from, end));
        if (approach == null) {
            reject(reject, "the leg before the turntable has no edge into its end");
            return null;
        }
        TrackGraphLocation stop = new TrackGraphLocation();
        stop.graph = graph;
        stop.edge = Couple.create(from.getLocation(), end.getLocation());
        stop.position = approach.getLength();
        return new SchedulePath(stop, found.direction(), route, null, hop);
    }

    /**
     * Rejection reasons are dropped when no consumer is given.
     */
    private static void reject(@org.jetbrains.annotations.Nullable Consumer<String> reject, String reason) {
        if (reject != null)
            reject.accept(reason);
    }
}
