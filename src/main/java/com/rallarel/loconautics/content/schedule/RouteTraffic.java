/*
 * Builds a snapshot of the costs that other trains and trackside points add to edges around one
 * SableTrain. around visits every other Sable consist once, then every non-shadow Create train on
 * the same graph, and records per-edge train penalties and the stations where other trains stand.
 * trainsOn, pointsOn and plateCost then read that snapshot together with live signal and turntable
 * state. Each result is a plain integer cost that the caller adds to its own route cost.
 */
package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgeData;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;

/**
 * Routing costs from other trains around a train: edges held by other Sable consists and Create trains,
 * signals, stations and turntable plates along the way.
 */
public final class RouteTraffic {

    private static final int STATION = 50;

    /** Extra cost when another train occupies a station or turntable plate. */
    static final int STATION_WITH_TRAIN = 300;

    private static final int MANUAL_TRAIN = 200;

    private static final int IDLE_TRAIN = 700;

    private static final int ARRIVING_TRAIN = 50;

    private static final int WAITING_TRAIN = 50;

    private static final int ANY_TRAIN = 25;

    private static final int RED_SIGNAL = 25;

    private static final int REDSTONE_RED_SIGNAL = 400;

    /** Remaining distance under which a scheduled train counts as arriving. */
    private static final double ARRIVING_DISTANCE = 50;

    private static final int PLATE_HOP = 80;

    private static final int PLATE_HEAT = 60;

    private static final int PLATE_HEAT_CAP = 300;

    private final SableTrain self;
    /**
     * IDs of every car in this train's consist, used to leave out its own cars and to ignore its
     * own occupancy of blocks and plates.
     */
    private final Set<UUID> consist;
    /** Summed penalties of other trains per edge, each added at half weight. */
    private final Map<TrackEdge, Integer> trainPenalties = new IdentityHashMap<>();
    /** Stations other trains are currently stopped at. */
    private final Set<UUID> parkedStations = new HashSet<>();

    private RouteTraffic(SableTrain self) {
        this.self = self;
        consist = TrainSignals.consistOf(self);
    }

    public static RouteTraffic around(SableTrain self, TrackGraph graph) {
        RouteTraffic traffic = new RouteTraffic(self);
        // Seeding the set with the own consist keeps this train's cars out of the penalties.
        Set<UUID> done = new HashSet<>(traffic.consist);
        for (SableTrain other : SableTrainRegistry.all()) {
            if (!done.add(other.id()))
                continue;
            // Each consist is counted once, whichever of its cars comes first.
            Set<UUID> otherConsist = TrainSignals.consistOf(other);
            done.addAll(otherConsist);
            traffic.addSableConsist(otherConsist, graph);
        }
        for (Train other : Create.RAILWAYS.trains.values()) {
            if (other.graph != graph || CreateTrainShadow.isShadow(other))
                continue;
            // An identity set makes each edge count once per train, even when both of its
            // endpoints sit on that edge.
            Set<TrackEdge> edges = Collections.newSetFromMap(new IdentityHashMap<>());
            other.getEndpointEdges().forEach(pair -> collectEdges(graph, pair, edges));
            traffic.penalize(edges, other.getNavigationPenalty());
            GlobalStation atStation = other.getCurrentStation();
            if (atStation != null)
                traffic.parkedStations.add(atStation.id);
        }
        return traffic;
    }

    private void addSableConsist(Set<UUID> ids, TrackGraph graph) {
        Set<TrackEdge> edges = Collections.newSetFromMap(new IdentityHashMap<>());
        // A consist's weight is the smallest penalty among its cars, starting from IDLE_TRAIN, the
        // largest a car can get. Example: cars at 700 and 25 give 25, which adds 12 per edge.
        int weight = IDLE_TRAIN;
        for (UUID carId : ids) {
            SableTrain car = SableTrainRegistry.get(carId);
            if (car == null)
                continue;
            weight = Math.min(weight, penaltyOf(car));
            GlobalStation atStation = car.atStation();
            if (atStation != null)
                parkedStations.add(atStation.id);
            RailCarriage hosting = car.car() == null ? null : car.car().carriage();
            // Cars without a carriage or on another graph still count toward the weight and parked
            // stations but mark no edges.
            if (hosting == null || hosting.graph() != graph)
                continue;
            collectPoint(graph, hosting.leading(), edges);
            collectPoint(graph, hosting.trailing(), edges);
        }
        penalize(edges, weight);
    }

    /**
     * A car's penalty: unscheduled trains cost by whether they move, held trains and those nearly at their
     * stop cost little, and any other scheduled train costs least.
     */
    private static int penaltyOf(SableTrain car) {
        // Unscheduled cars moving faster than 0.03 in either direction cost 200, and slower ones
        // 700. A held car costs 50, one within 50 of its target 50, and any other scheduled car
        // 25. An unknown remaining distance of -1 never counts as arriving.
        SableScheduleRuntime running = SableScheduleRuntime.get(car.id());
        boolean scheduled = running != null && running.schedule != null && !running.completed && !running.paused;
        if (!scheduled)
            return Math.abs(car.speed()) > 0.03 ? MANUAL_TRAIN : IDLE_TRAIN;
        if (TrainSignals.isHeld(car.id()))
            return WAITING_TRAIN;
        double remaining = running.remainingToTarget();
        return remaining != -1 && remaining < ARRIVING_DISTANCE ? ARRIVING_TRAIN : ANY_TRAIN;
    }

    private static void collectPoint(TrackGraph graph, TravellingPoint point, Set<TrackEdge> edges) {
        if (point != null)
            collectEdges(graph, Couple.create(point.node1, point.node2), edges);
    }

    private static void collectEdges(TrackGraph graph, Couple<TrackNode> pair, Set<TrackEdge> into) {
        if (pair.getFirst() == null || pair.getSecond() == null)
            return;
        // Both orders of the node pair are looked up, and every edge found is added.
        TrackEdge forward = graph.getConnection(pair);
        TrackEdge back = graph.getConnection(pair.swap());
        if (forward != null)
            into.add(forward);
        if (back != null)
            into.add(back);
    }

    private void penalize(Set<TrackEdge> edges, int weight) {
        for (TrackEdge edge : edges)
            trainPenalties.merge(edge, weight / 2, Integer::sum);
    }

    /**
     * Costs nothing when there is no plate or this consist is on it. Otherwise it is 80 plus 60
     * per heat level, capped at 300, so heat 2 costs 200 and heat 6 or more costs 380. Another
     * train on the plate adds 300 more.
     */
    int plateCost(UUID plate) {
        if (plate == null || TurntableRegistry.consistOnPlate(plate, consist))
            return 0;
        int base = PLATE_HOP + Math.min(TurntableRegistry.heatOf(plate) * PLATE_HEAT, PLATE_HEAT_CAP);
        return TurntableRegistry.otherTrainOnPlate(plate, consist) ? base + STATION_WITH_TRAIN : base;
    }

    int trainsOn(TrackEdge edge) {
        return trainPenalties.getOrDefault(edge, 0);
    }

    /**
     * Sums the penalties of every signal and station on the edge, with heading choosing which side
     * of each signal is read; other point types add nothing.
     */
    int pointsOn(TrackEdge edge, TrackNode heading) {
        EdgeData edgeData = edge.getEdgeData();
        if (!edgeData.hasPoints())
            return 0;
        int points = 0;
        for (TrackEdgePoint point : edgeData.getPoints()) {
            if (point instanceof SignalBoundary sig)
                points += signalPenalty(sig, heading);
            else if (point instanceof GlobalStation station)
                points += stationPenalty(station);
        }
        return points;
    }

    /** Redstone-forced red costs most; a block occupied by another consist costs a little. */
    private int signalPenalty(SignalBoundary signal, TrackNode heading) {
        if (signal.isForcedRed(heading))
            return REDSTONE_RED_SIGNAL;
        UUID groupId = signal.getGroup(heading);
        // With no group id or no matching group, the signal adds no block penalty.
        SignalEdgeGroup group = groupId == null ? null : Create.RAILWAYS.signalEdgeGroups.get(groupId);
        return group != null && TrainSignals.blockedFor(group, consist) ? RED_SIGNAL : 0;
    }

    private int stationPenalty(GlobalStation station) {
        // The station this train already stands at costs nothing; one where another train is
        // parked costs 350 and any other 50.
        if (TrainStations.sameStation(station, self.atStation()))
            return 0;
        return parkedStations.contains(station.id) ? STATION + STATION_WITH_TRAIN : STATION;
    }
}
