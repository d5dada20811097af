package com.rallarel.loconautics.content.trainmail;

import com.rallarel.loconautics.content.schedule.SchedulePathfinder;
import com.rallarel.loconautics.content.schedule.SchedulePlanner;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.data.Couple;

import org.jetbrains.annotations.Nullable;

/**
 * Orders a train's stops by cost, starting from where the train stands and ending with the
 * trip back to the nearest post office. Leg costs are cached per instance.
 */
public final class PostalRoute {

    /** The exhaustive search grows factorially, so a longer stop list is ordered by {@link #nearestFirst}. */
    private static final int MAX_EXACT_STOPS = 7;

    private final PostalWorld<?> world;
    private final List<GlobalStation> offices;
    private final Map<String, Double> costs = new HashMap<>();

    public PostalRoute(PostalWorld<?> world, List<GlobalStation> offices) {
        this.world = world;
        this.offices = offices;
    }

    /** The stops in travel order and the total cost including the way home. */
    public record Order(List<GlobalStation> stops, double cost) {
    }

    /** The cached cost from one station to another; a null {@code from} means the train's current position. */
    public double leg(@Nullable GlobalStation from, GlobalStation to) {
        // Keyed by station ids, with "train" for the current position; the cache assumes the train
        // does not move while this instance is used.
        String key = (from == null ? "train" : from.id.toString()) + ">" + to.id;
        return costs.computeIfAbsent(key, k -> world.legCost(from, to));
    }

    /** Whether the train can reach the station from where it stands. */
    public boolean reachable(GlobalStation station) {
        // Unreachable legs are priced as infinite.
        return Double.isFinite(leg(null, station));
    }

    /** The cheapest order over the stops, or, past {@link #MAX_EXACT_STOPS}, the nearest-first order. */
    public Order cheapest(List<GlobalStation> stops) {
        // 7 stops give 5040 orders; 8 would give 40320.
        if (stops.size() > MAX_EXACT_STOPS) return nearestFirst(stops);
        Search search = new Search();
        // Copied because the search removes and reinserts entries.
        search.extend(null, new ArrayList<>(), new ArrayList<>(stops), 0);
        // Best stays empty when no order has a finite total.
        return search.best.isEmpty() ? nearestFirst(stops) : new Order(search.best, search.bestCost);
    }

    /** Branch-and-bound over every stop order, each closed by the way home; branches stop once they cost more than the best. */
    private final class Search {
        List<GlobalStation> best = List.of();
        double bestCost = Double.POSITIVE_INFINITY;

        void extend(@Nullable GlobalStation last, List<GlobalStation> done,
                    List<GlobalStation> left, double cost) {
            // Legs are only added, so a partial order already at the best cost cannot win.
            if (cost >= bestCost) return;
            if (left.isEmpty()) {
                // Each complete order is charged for the way back to an office.
                double total = cost + home(last);
                if (total < bestCost) {
                    bestCost = total;
                    best = new ArrayList<>(done);
                }
                return;
            }
            for (int i = 0; i < left.size(); i++) {
                GlobalStation next = left.remove(i);
                done.add(next);
                extend(next, done, left, cost + leg(last, next));
                done.remove(done.size() - 1);
                // Reinserting at the same index restores left for the next branch.
                left.add(i, next);
            }
        }
    }

    private Order nearestFirst(List<GlobalStation> stops) {
        List<GlobalStation> left = new ArrayList<>(stops);
        List<GlobalStation> done = new ArrayList<>();
        GlobalStation last = null;
        double cost = 0;
        while (!left.isEmpty()) {
            GlobalStation next = left.get(0);
            for (GlobalStation candidate : left) {
                // Strict less-than keeps the earliest stop on ties and the first stop when all
                // legs are infinite.
                if (leg(last, candidate) < leg(last, next)) next = candidate;
            }
            cost += leg(last, next);
            left.remove(next);
            done.add(next);
            last = next;
        }
        // The total may be infinite when a leg is unreachable.
        return new Order(done, cost + home(last));
    }

    /** The cheapest way from the last stop to a post office; zero without a last stop or a reachable office. */
    private double home(@Nullable GlobalStation last) {
        if (last == null) return 0;
        double home = Double.POSITIVE_INFINITY;
        for (GlobalStation office : offices) home = Math.min(home, leg(last, office));
        // Zero instead of infinity keeps orders comparable by their stops when no office is
        // reachable.
        return Double.isFinite(home) ? home : 0;
    }

    /**
     * The track cost from one station to another: the distance ahead on the current edge when the
     * target lies there, a pathfinder search otherwise; infinite when no way is found.
     */
    public static double between(TrackGraph graph, GlobalStation from, GlobalStation to,
                                 SchedulePathfinder.Routing routing) {
        TrackNode fromA = graph.locateNode(from.edgeLocation.getFirst());
        TrackNode fromB = graph.locateNode(from.edgeLocation.getSecond());
        TrackNode topA = graph.locateNode(to.edgeLocation.getFirst());
        TrackNode topB = graph.locateNode(to.edgeLocation.getSecond());
        // A station whose edge nodes are missing from the graph is unreachable.
        if (fromA == null || fromB == null || topA == null || topB == null) return Double.POSITIVE_INFINITY;
        TrackEdge edge = graph.getConnection(Couple.create(fromA, fromB));
        if (edge == null) return Double.POSITIVE_INFINITY;
        TravellingPoint probe = new TravellingPoint(fromA, fromB, edge, from.position, false);
        TrackGraphLocation target = SchedulePlanner.locationOf(graph, to);
        double ahead = SchedulePlanner.aheadOnCurrentEdge(probe, topA, topB, target);
        // NaN means the target is not on this edge; the absolute value keeps the cost
        // non-negative.
        if (!Double.isNaN(ahead)) return Math.abs(ahead);
        SchedulePathfinder.Path path = SchedulePathfinder.find(graph, probe, topA, topB, true, routing);
        return path == null ? Double.POSITIVE_INFINITY : path.cost();
    }
}
