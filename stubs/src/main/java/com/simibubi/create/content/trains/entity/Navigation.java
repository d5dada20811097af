// Stand-in for Create: com.simibubi.create.content.trains.entity.Navigation.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A train's current destination and the shortest path search toward stations. */
public class Navigation {
    public Train train;
    public GlobalStation destination;
    public double distanceToDestination;
    public double distanceStartedAt;
    public List<Couple<TrackNode>> currentPath = new ArrayList<>();

    public Navigation(Train train) {
        this.train = train;
    }

    /** Heads for the path's station along its edges, reserving the station for this train. */
    public void startNavigation(DiscoveredPath path) {
        destination = path.destination;
        destination.reserveFor(train);
        distanceToDestination = distanceStartedAt = path.distance;
        currentPath = new ArrayList<>(path.path);
    }

    /** Drives toward the destination at top speed, slowing so as to stop on it. */
    public void tick(Level level) {
        if (destination == null)
            return;
        train.targetSpeed = Math.min(train.maxSpeed(), distanceToDestination);
        // The speed jumps straight to the target here; in Create the train accelerates toward the
        // target speed and brakes over a braking distance.
        train.speed = train.targetSpeed;
    }

    /**
     * The branch choice for a point of this train: along the current path where a branch of it is
     * offered, else the train's manual steering.
     */
    public TravellingPoint.ITrackSelector control(TravellingPoint head) {
        TravellingPoint.ITrackSelector steer = head.steer(train.manualSteer, new Vec3(0, 1, 0));
        return (graph, options) -> {
            for (Map.Entry<TrackNode, TrackEdge> option : options.getSecond())
                for (Couple<TrackNode> hop : currentPath)
                    if (hop.getSecond() == option.getKey() && option.getValue().node1 == hop.getFirst())
                        return option;
            return steer.apply(graph, options);
        };
    }

    public void cancelNavigation() {
        // The station reserved in startNavigation is kept here; Create's cancelNavigation also
        // releases that reservation.
        destination = null;
        distanceToDestination = 0;
        distanceStartedAt = 0;
        currentPath.clear();
    }

    /** The nearest of the stations ahead of the leading point, by track distance, or null. */
    public DiscoveredPath findPathTo(ArrayList<GlobalStation> destinations, double maxCost) {
        // Cost here is plain track length ahead of the leading point; Create's search also weighs
        // penalties such as occupied signal blocks and stations, and looks behind for double-ended
        // trains.
        TrackGraph graph = train.graph;
        if (graph == null || train.carriages.isEmpty())
            return null;
        TravellingPoint lead = train.carriages.get(0).getLeadingPoint();
        if (lead.edge == null)
            return null;
        Map<TrackNode, Hop> best = new HashMap<>();
        PriorityQueue<Hop> open = new PriorityQueue<>(Comparator.comparingDouble(Hop::cost));
        DiscoveredPath found = atOrAhead(lead.edge, lead.position, lead.node1, lead.node2, destinations, null, 0);
        if (found != null)
            return found;
        open.add(new Hop(lead.node2, lead.node1, lead.edge.getLength() - lead.position));
        while (!open.isEmpty()) {
            Hop hop = open.poll();
            if (hop.cost() > maxCost || best.containsKey(hop.node()))
                continue;
            best.put(hop.node(), hop);
            for (Map.Entry<TrackNode, TrackEdge> next : graph.getConnectionsFrom(hop.node()).entrySet()) {
                if (next.getKey() == hop.from())
                    continue;
                List<Couple<TrackNode>> path = pathTo(best, hop.node());
                path.add(Couple.create(hop.node(), next.getKey()));
                DiscoveredPath at = atOrAhead(next.getValue(), 0, hop.node(), next.getKey(), destinations, path, hop.cost());
                if (at != null)
                    return at;
                open.add(new Hop(next.getKey(), hop.node(), hop.cost() + next.getValue().getLength()));
            }
        }
        return null;
    }

    private record Hop(TrackNode node, TrackNode from, double cost) {
    }

    private static List<Couple<TrackNode>> pathTo(Map<TrackNode, Hop> best, TrackNode node) {
        List<Couple<TrackNode>> path = new ArrayList<>();
        Hop hop = best.get(node);
        while (hop != null && hop.from() != null && best.containsKey(hop.from())) {
            path.add(0, Couple.create(hop.from(), hop.node()));
            hop = best.get(hop.from());
        }
        return path;
    }

    private DiscoveredPath atOrAhead(TrackEdge edge, double from, TrackNode node1, TrackNode node2,
                                     List<GlobalStation> destinations, List<Couple<TrackNode>> path, double cost) {
        GlobalStation nearest = null;
        double nearestAt = Double.MAX_VALUE;
        for (GlobalStation station : destinations) {
            if (!station.edgeLocation.getFirst().equals(node1.getLocation())
                && !station.edgeLocation.getSecond().equals(node1.getLocation()))
                continue;
            if (!station.edgeLocation.getFirst().equals(node2.getLocation())
                && !station.edgeLocation.getSecond().equals(node2.getLocation()))
                continue;
            double at = station.getLocationOn(edge);
            if (at >= from && at < nearestAt) {
                nearest = station;
                nearestAt = at;
            }
        }
        if (nearest == null)
            return null;
        return new DiscoveredPath(cost + nearestAt - from, cost + nearestAt - from, nearest, path == null ? new ArrayList<>() : path);
    }
}
