// Stand-in for Create: com.simibubi.create.content.trains.entity.TravellingPoint.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.world.phys.Vec3;

/** A point on the graph: on edge node1 -> node2, at distance position from node1. */
public class TravellingPoint {
    public TrackNode node1;
    public TrackNode node2;
    public TrackEdge edge;
    public double position;
    public boolean blocked;
    public boolean upsideDown;

    public TravellingPoint() {
    }

    public TravellingPoint(TrackNode node1, TrackNode node2, TrackEdge edge, double position, boolean upsideDown) {
        this.node1 = node1;
        this.node2 = node2;
        this.edge = edge;
        this.position = position;
        this.upsideDown = upsideDown;
    }

    public enum SteerDirection {
        NONE, LEFT, RIGHT
    }

    /** Picks the next edge from the options at a junction; the Boolean says whether travel is forward. */
    public interface ITrackSelector extends
        BiFunction<TrackGraph, Pair<Boolean, List<Map.Entry<TrackNode, TrackEdge>>>, Map.Entry<TrackNode, TrackEdge>> {
    }

    /** Told of each edge point passed (signed distance, point, nodes in travel order); true stops the travel there. */
    public interface IEdgePointListener extends BiPredicate<Double, Pair<TrackEdgePoint, Couple<TrackNode>>> {
    }

    /** Told of each curved edge entered, with the distance travelled so far. */
    public interface ITurnListener extends BiConsumer<Double, TrackEdge> {
    }

    /** Told of each inter-dimensional edge entered; true stops the travel before it. */
    public interface IPortalListener extends Predicate<Couple<TrackNodeLocation>> {
    }

    public IEdgePointListener ignoreEdgePoints() {
        return (distance, point) -> false;
    }

    public ITurnListener ignoreTurns() {
        return (distance, turn) -> {
        };
    }

    public IPortalListener ignorePortals() {
        return portal -> false;
    }

    /** Straightest option for NONE, else the one bending most to that side about upNormal. */
    public ITrackSelector steer(SteerDirection direction, Vec3 upNormal) {
        return (graph, pair) -> {
            List<Map.Entry<TrackNode, TrackEdge>> options = pair.getSecond();
            boolean forward = pair.getFirst();
            Vec3 heading = forward ? edge.getDirection(false) : edge.getDirection(true).scale(-1);
            Map.Entry<TrackNode, TrackEdge> best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (Map.Entry<TrackNode, TrackEdge> option : options) {
                Vec3 next = option.getValue().getDirection(true);
                double score = switch (direction) {
                    case NONE -> heading.dot(next);
                    case LEFT -> heading.cross(next).dot(upNormal);
                    case RIGHT -> -heading.cross(next).dot(upNormal);
                };
                if (best == null || score > bestScore) {
                    best = option;
                    bestScore = score;
                }
            }
            return best;
        };
    }

    /** Takes the branch the other point is on, or else the one whose far node is nearest to it. */
    public ITrackSelector follow(TravellingPoint other) {
        return (graph, pair) -> {
            List<Map.Entry<TrackNode, TrackEdge>> options = pair.getSecond();
            for (Map.Entry<TrackNode, TrackEdge> option : options)
                if (option.getValue() == other.edge || option.getKey() == other.node1 || option.getKey() == other.node2)
                    return option;
            Vec3 target = other.getPosition(graph);
            Map.Entry<TrackNode, TrackEdge> best = options.get(0);
            for (Map.Entry<TrackNode, TrackEdge> option : options)
                if (option.getKey().getLocation().getLocation().distanceTo(target)
                    < best.getKey().getLocation().getLocation().distanceTo(target))
                    best = option;
            return best;
        };
    }

    /** The wheel point: one block above the track along the edge's normal (one below it when upside down). */
    public Vec3 getPosition(TrackGraph graph) {
        double length = edge.getLength();
        double t = length == 0 ? 0 : position / length;
        return edge.getPosition(graph, t).add(edge.getNormal(graph, t).scale(upsideDown ? -1 : 1));
    }

    /**
     * Moves the point by a signed distance along the graph, choosing branches with the selector.
     * Returns the signed distance actually travelled; stops early at a track end, when a listener
     * asks to stop, or before a portal the portal listener claims.
     */
    public double travel(TrackGraph graph, double distance, ITrackSelector trackSelector,
                         IEdgePointListener signalListener, ITurnListener turnListener, IPortalListener portalListener) {
        blocked = false;
        if (edge == null || distance == 0)
            return 0;
        boolean forward = distance > 0;
        double sign = forward ? 1 : -1;
        double remaining = Math.abs(distance);
        double travelled = 0;
        while (true) {
            double length = edge.getLength();
            double room = forward ? length - position : position;
            double step = Math.max(0, Math.min(room, remaining));
            double from = position;
            double to = forward ? position + step : position - step;
            for (TrackEdgePoint point : pointsBetween(from, to, forward)) {
                double at = point.getLocationOn(edge);
                double reached = travelled + Math.abs(at - from);
                Couple<TrackNode> nodes = forward ? Couple.create(node1, node2) : Couple.create(node2, node1);
                if (signalListener.test(reached * sign, Pair.of(point, nodes))) {
                    position = at;
                    blocked = true;
                    return reached * sign;
                }
            }
            position = to;
            travelled += step;
            remaining -= step;
            if (remaining <= 1e-9)
                return travelled * sign;

            TrackNode junction = forward ? node2 : node1;
            TrackNode cameFrom = forward ? node1 : node2;
            List<Map.Entry<TrackNode, TrackEdge>> options = new ArrayList<>();
            Map<TrackNode, TrackEdge> next = graph.getConnectionsFrom(junction);
            if (next != null)
                for (Map.Entry<TrackNode, TrackEdge> option : next.entrySet()) {
                    if (option.getKey() == cameFrom)
                        continue;
                    TrackEdge along = option.getValue();
                    boolean fits = forward ? edge.canTravelTo(along)
                        : reverseOf(graph, junction, option.getKey()) != null
                            && reverseOf(graph, junction, option.getKey()).canTravelTo(reverseOf(graph, cameFrom, junction));
                    if (fits)
                        options.add(option);
                }
            if (options.isEmpty()) {
                blocked = true;
                return travelled * sign;
            }
            Map.Entry<TrackNode, TrackEdge> chosen = options.size() == 1 ? options.get(0)
                : trackSelector.apply(graph, Pair.of(forward, options));
            if (chosen == null)
                chosen = options.get(0);
            TrackEdge along = chosen.getValue();
            if (along.isInterDimensional()
                && portalListener.test(Couple.create(junction.getLocation(), chosen.getKey().getLocation()))) {
                blocked = true;
                return travelled * sign;
            }
            if (along.isTurn())
                turnListener.accept(travelled * sign, along);
            if (forward) {
                node1 = junction;
                node2 = chosen.getKey();
                edge = along;
                position = 0;
            } else {
                TrackEdge back = reverseOf(graph, junction, chosen.getKey());
                node1 = chosen.getKey();
                node2 = junction;
                edge = back;
                position = back.getLength();
            }
        }
    }

    private static TrackEdge reverseOf(TrackGraph graph, TrackNode to, TrackNode from) {
        return graph.getConnection(Couple.create(from, to));
    }

    private List<TrackEdgePoint> pointsBetween(double from, double to, boolean forward) {
        List<TrackEdgePoint> out = new ArrayList<>();
        for (TrackEdgePoint point : edge.getEdgeData().getPoints()) {
            double at = point.getLocationOn(edge);
            if (forward ? at > from && at <= to : at < from && at >= to)
                out.add(point);
        }
        if (!forward)
            Collections.reverse(out);
        return out;
    }
}
