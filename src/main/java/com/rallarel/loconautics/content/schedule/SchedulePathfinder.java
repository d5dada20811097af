package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgeData;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.createmod.catnip.data.Couple;

import org.jetbrains.annotations.Nullable;

/**
 * Route search over Create's track graph for schedules: which way to leave the current position and which
 * edges lead to a target edge.
 *
 * <ol>
 *   <li><b>Both travel directions</b> from the leading point are searched; the cheaper route wins.</li>
 *   <li><b>Edge points</b> must let the route through, and every step must be a continuation Create allows.</li>
 *   <li><b>Cost = distance + degrees turned</b> on turntables, plus traffic when the routing carries it.</li>
 *   <li><b>Interdimensional seams</b> are only crossed where the seam is aligned.</li>
 * </ol>
 */
public final class SchedulePathfinder {

    /**
     * Each degree a turntable turns adds this much to both the distance and the cost of a route,
     * so a 180° spin adds 180 to each.
     */
    private static final double DEGREE_COST = 1.0;
    /**
     * Flat penalty added once per turntable exit that leaves the axle end trailing against the
     * wanted sense.
     */
    private static final double AXLE_TRAILING_COST = 20.0;
    /**
     * A dead-end stop is placed this far short of the track's end, or at 0 when the edge is
     * shorter than this.
     */
    private static final double DEAD_END_STOP_GAP = 2.0;

    /**
     * Immutable options for a search; each wither returns a copy with one group of fields
     * replaced.
     */
    public record Routing(
        boolean turntables,
        double  trainLength,
        boolean reversible,
        @org.jetbrains.annotations.Nullable RouteTraffic traffic,
        @org.jetbrains.annotations.Nullable Boolean axleLeads,
        boolean noseAlong,
        int     rel,
        @org.jetbrains.annotations.Nullable Trace trace
    ) {
        /**
         * No turntables, no traffic and no facing wish: with noseAlong false every landing is
         * accepted.
         */
        public static final Routing NONE = new Routing(false, 0, false, null, null, false, 0, null);

        /**
         * Enables turntable crossings for a train of the given length; everything else stays as in
         * NONE.
         */
        public static Routing through(double trainLength) {
            return new Routing(true, trainLength, false, null, null, false, 0, null);
        }

        public Routing around(RouteTraffic traffic) {
            return new Routing(turntables, trainLength, reversible, traffic, axleLeads, noseAlong, rel, trace);
        }

        public Routing reversing(boolean reversible) {
            return new Routing(turntables, trainLength, reversible, traffic, axleLeads, noseAlong, rel, trace);
        }

        public Routing axleLeading(@org.jetbrains.annotations.Nullable Boolean axleLeads) {
            return new Routing(turntables, trainLength, reversible, traffic, axleLeads, noseAlong, rel, trace);
        }

        public Routing arriving(boolean noseAlong, int rel) {
            return new Routing(turntables, trainLength, reversible, traffic, axleLeads, noseAlong, rel, trace);
        }

        public Routing tracing(@org.jetbrains.annotations.Nullable Trace trace) {
            return new Routing(turntables, trainLength, reversible, traffic, axleLeads, noseAlong, rel, trace);
        }

        /** Backing out over a turntable flips which end leads; spins and entries keep it. */
        static int relAfter(TurntableRegistry.Exit exit, int rel) {
            // Only a non-entry exit that backs out negates rel, e.g. 1 becomes -1.
            return !exit.entry() && ManeuverPlan.backsOut(exit) ? -rel : rel;
        }

        /**
         * Only the landing that ends the route is gated, never the walk to it, and only when the routing asks
         * for the nose to end along the facing.
         */
        boolean lands(boolean travelAlongFacing, int legRel) {
            // A rel of 0 counts as trailing here, because only legRel > 0 means the cab end leads.
            return !noseAlong || travelAlongFacing == legRel > 0;
        }

        /** Extra cost when the departure leaves the axle end trailing against the wanted sense. */
        double axleCost(boolean departsAgainstSense) {
            // With axleLeads null this is always 0; otherwise the penalty applies when axleLeads
            // equals departsAgainstSense.
            return axleLeads != null && axleLeads == departsAgainstSense ? AXLE_TRAILING_COST : 0;
        }

        public @org.jetbrains.annotations.Nullable RouteTraffic traffic() {
            return traffic;
        }

        public @org.jetbrains.annotations.Nullable Boolean axleLeads() {
            return axleLeads;
        }

        public @org.jetbrains.annotations.Nullable Trace trace() {
            return trace;
        }
    }

    /**
     * Debug log for one search: at most MAX_LINES distinct lines in insertion order, plus a count
     * of every offer.
     */
    public static final class Trace {

        private static final int MAX_LINES = 40;

        private final java.util.Set<String> lines = new java.util.LinkedHashSet<>();
        private int offered;

        void offered(String line) {
            // Counted before the cap and the duplicate check, so offered() can exceed
            // lines().size().
            offered++;
            note(line);
        }

        void note(String line) {
            // Once full, further lines are dropped silently; repeated lines are never stored
            // twice.
            if (lines.size() < MAX_LINES)
                lines.add(line);
        }

        public int offered() {
            return offered;
        }

        /**
         * Returns the live set, not a copy.
         */
        public java.util.Set<String> lines() {
            return lines;
        }
    }

    /**
     * A route to a target edge.
     * The {@code edges} are listed in the direction of travel; {@code distance} is the track length covered.
     *
     * @param hop        the first turntable crossing, if the route takes one
     * @param edgesToHop the edges before the first turntable crossing, or {@code edges} when there is none
     * @param landRel    which end leads when the route lands on the target edge
     */
    public record Path(int direction, double distance, double cost, List<Couple<TrackNode>> edges,
                       @org.jetbrains.annotations.Nullable TurntableRegistry.Exit hop, List<Couple<TrackNode>> edgesToHop,
                       int landRel) {}

    private SchedulePathfinder() {}

    public static Path find(TrackGraph graph, TravellingPoint leading, TrackNode targetA, TrackNode targetB) {
        return find(graph, leading, targetA, targetB, false);
    }

    public static Path find(TrackGraph graph, TravellingPoint leading, TrackNode targetA, TrackNode targetB,
                            boolean directed) {
        return find(graph, leading, targetA, targetB, directed, Routing.NONE);
    }

    public static Path find(TrackGraph graph, TravellingPoint leading, TrackNode targetA, TrackNode targetB,
                            boolean directed, Routing routing) {
        // A point or target without nodes yields null instead of a search.
        if (leading.node1 == null || leading.node2 == null || targetA == null || targetB == null)
            return null;
        // search both directions and keep the cheaper one; forward wins a tie
        Result forward = offset(search(graph, leading.node1, leading.node2, targetA, targetB, directed, routing),
            leading.edge.getLength() - leading.position);
        // The backward search enters node1 as if coming from node2, which means travelling the
        // current edge the other way.
        Result backward = offset(search(graph, leading.node2, leading.node1, targetA, targetB, directed, routing),
            leading.position);
        if (forward == null && backward == null)
            return null;
        // On equal costs the forward route is taken.
        boolean takeForward = forward != null && (backward == null || forward.cost <= backward.cost);
        Result best = takeForward ? forward : backward;
        int direction = takeForward ? 1 : -1;
        return pathOf(direction, best);
    }

    public static Path findAhead(TrackGraph graph, TravellingPoint leading, TrackNode targetA, TrackNode targetB, int sense) {
        return findAhead(graph, leading, targetA, targetB, sense, false);
    }

    public static Path findAhead(TrackGraph graph, TravellingPoint leading, TrackNode targetA, TrackNode targetB, int sense, boolean directed) {
        return findAhead(graph, leading, targetA, targetB, sense, directed, Routing.NONE);
    }

    /**
     * Single-direction variant: only searches in the given {@code sense}.
     */
    public static Path findAhead(TrackGraph graph, TravellingPoint leading, TrackNode targetA, TrackNode targetB, int sense, boolean directed,
                                 Routing routing) {
        if (leading.node1 == null || leading.node2 == null || targetA == null || targetB == null)
            return null;
        // A sense of 0 searches forward.
        Result best = sense >= 0
            ? offset(search(graph, leading.node1, leading.node2, targetA, targetB, directed, routing),
                leading.edge.getLength() - leading.position)
            : offset(search(graph, leading.node2, leading.node1, targetA, targetB, directed, routing), leading.position);
        return best == null ? null : pathOf(sense >= 0 ? 1 : -1, best);
    }

    private static Path pathOf(int direction, Result best) {
        // Without a hop, search leaves edgesToHop as List.of(), so the full edge list stands in
        // for it.
        return new Path(direction, best.distance(), best.cost(), best.edges(), best.hop(),
            best.hop() == null ? best.edges() : best.edgesToHop(), best.landRel());
    }

    /** Adds the track still to cover on the current edge to both distance and cost. */
    private static Result offset(@Nullable Result r, double extra) {
        return r == null ? null : new Result(r.distance() + extra, r.cost() + extra, r.edges(), r.hop(),
            r.edgesToHop(), r.landRel());
    }

    private record Result(double distance, double cost, List<Couple<TrackNode>> edges,
                          @org.jetbrains.annotations.Nullable TurntableRegistry.Exit hop, List<Couple<TrackNode>> edgesToHop,
                          int landRel) {}

    /**
     * A landing is queued as its own entry with arrived set instead of being returned at once.
     * This lets a cheaper route found later still be polled first. Ordering uses cost only.
     */
    private record Frontier(TrackNode node, TrackNode cameFrom, double distance, double cost,
                            List<Couple<TrackNode>> edges, @org.jetbrains.annotations.Nullable TurntableRegistry.Exit hop,
                            List<Couple<TrackNode>> edgesToHop, int rel, boolean arrived) implements Comparable<Frontier> {

        Frontier(TrackNode node, TrackNode cameFrom, double distance, double cost, List<Couple<TrackNode>> edges,
                 @org.jetbrains.annotations.Nullable TurntableRegistry.Exit hop, List<Couple<TrackNode>> edgesToHop,
                 int rel) {
            this(node, cameFrom, distance, cost, edges, hop, edgesToHop, rel, false);
        }

        @Override
        public int compareTo(Frontier o) {
            return Double.compare(cost, o.cost);
        }
    }

    /**
     * Settled state: the directed edge last crossed together with the facing held on it.
     */
    private record Visit(Couple<TrackNode> edge, int rel) {}

    /**
     * Dijkstra from {@code start} (which the train arrived at from {@code cameFrom}) until a
     * {@code targetA -> targetB} connection is crossed.
     * <p>
     * Distance is tracked separately from cost so a returned path can be laid out edge by edge.
     */
    private static Result search(TrackGraph graph, TrackNode cameFrom, TrackNode start, TrackNode targetA, TrackNode targetB, boolean directed, Routing routing) {
        PriorityQueue<Frontier> open = new PriorityQueue<>();
        // edgesToHop stays an empty immutable list until the first turntable hop replaces it.
        open.add(new Frontier(start, cameFrom, 0, 0, new ArrayList<>(), null, List.of(), routing.rel()));
        Set<Visit> settled = new HashSet<>();
        while (!open.isEmpty()) {
            // cheapest first, so the first landing polled is the best one
            Frontier f = open.poll();
            // Checked before settling, so reaching the target edge never blocks another route from
            // landing on it.
            if (f.arrived())
                return new Result(f.distance(), f.cost(), f.edges(), f.hop(), f.edgesToHop(), f.rel());
            // facing is part of the state: the same edge met with a different facing is a different route
            if (!settled.add(new Visit(Couple.create(f.cameFrom, f.node), f.rel)))
                continue;

            // Null when no edge joins cameFrom and node, as after a turntable hop. stepAllowed
            // then skips the continuation check.
            TrackEdge arrivedOn = graph.getConnection(Couple.create(f.cameFrom, f.node));
            Map<TrackNode, TrackEdge> neighbors = graph.getConnectionsFrom(f.node);
            for (Map.Entry<TrackNode, TrackEdge> entry : neighbors.entrySet()) {
                TrackNode next = entry.getKey();
                // No immediate U-turn on plain track; the facing only changes through turntable
                // exits.
                if (next == f.cameFrom)
                    continue;
                TrackEdge step = entry.getValue();
                if (!stepAllowed(arrivedOn, f.node, next, step))
                    continue;

                // Each successor gets its own copy, so branches never share or mutate a parent's
                // list.
                List<Couple<TrackNode>> edges = new ArrayList<>(f.edges());
                edges.add(Couple.create(f.node, next));
                TrackEdge edge = entry.getValue();

                // Distance stays pure track length; traffic is added to cost only.
                double distance = f.distance() + edge.getLength();
                RouteTraffic traffic = routing.traffic();
                double cost = f.cost() + edge.getLength()
                    // plus the trains already routed over this edge
                    + (traffic == null ? 0 : traffic.trainsOn(edge));

                // the target edge is landed on regardless of its points; any other edge must let the route through
                boolean terminal = isTarget(f.node(), next, targetA, targetB, directed);
                if (!terminal && !canNavigateVia(edge, next))
                    continue;

                // a landing is only queued when it satisfies the wanted facing
                if (terminal) {
                    boolean along = f.node() == targetA && next == targetB;
                    // The along test is true only for targetA to targetB. An undirected landing
                    // made in reverse is therefore judged as travelling against the facing.
                    boolean lands = routing.lands(along, f.rel());
                    if (routing.trace() != null && routing.noseAlong())
                        routing.trace().note("landing " + f.node.getLocation() + "->" + next.getLocation()
                            + " travel " + (along ? "along" : "against")
                            + " the facing, cab end " + (f.rel() > 0 ? "leads" : "trails")
                            + ", nose ends " + (along == f.rel() > 0 ? "along" : "against") + " the facing, "
                            + (lands ? "kept" : "dropped"));
                    // A dropped landing is not settled, so a route reaching the target with the
                    // other facing can still land.
                    if (lands)
                        open.add(new Frontier(next, f.node(), distance, cost, edges, f.hop(), f.edgesToHop(), f.rel(), true));
                    // The target edge is never expanded past; the route ends on it.
                    continue;
                }

                // weigh in the traffic at the edge's points
                if (traffic != null)
                    cost += traffic.pointsOn(edge, next);
                // facing only changes at turntables
                open.add(new Frontier(next, f.node(), distance, cost, edges, f.hop(), f.edgesToHop(), f.rel()));
            }
            // Turntable hops are offered from every settled node, after its plain-track steps have
            // been queued.
            queueTurntableExits(graph, f, open, routing);
        }
        return null;
    }

    /**
     * Whether a route may step {@code node -> next} having come from {@code arrivedOn}: the step must be a
     * continuation {@link TrackEdge#canTravelTo} allows, and an interdimensional seam is only crossed where it
     * is aligned.
     */
    private static boolean stepAllowed(@org.jetbrains.annotations.Nullable TrackEdge arrivedOn, TrackNode node,
                                       TrackNode next, TrackEdge along) {
        // Skipped when arrivedOn is null.
        if (arrivedOn != null && !arrivedOn.canTravelTo(along))
            return false;
        // Non-seam edges pass. An interdimensional edge is refused only when it is a seam that is
        // not aligned.
        return !along.isInterDimensional()
            || !RailSeams.isSeam(node.getLocation(), next.getLocation())
            || RailSeams.aligned(node.getLocation(), next.getLocation());
    }

    /**
     * A spot where the train can stop and reverse.
     *
     * @param from     the start node of the edge the train stops on
     * @param to       the end node of that edge
     * @param position how far along the edge from {@code from} the train stops
     * @param cost     what reaching {@code from} cost
     * @param past     track length covered since the last junction when stopped
     * @param edges    the edges walked to get there
     */
    public record Reversal(TrackNode from, TrackNode to, double position, double cost,
                           double past, List<Couple<TrackNode>> edges) {}

    private record Walk(TrackNode node, TrackNode cameFrom, double cost, double distance,
                        List<Couple<TrackNode>> edges) implements Comparable<Walk> {

        @Override
        public int compareTo(Walk o) {
            return Double.compare(cost, o.cost);
        }
    }

    /** Searches from a given edge, e.g. after a reversal, towards the target edge. */
    public static Path findFrom(TrackGraph graph, TrackNode cameFrom, TrackNode start, TrackNode targetA,
                                TrackNode targetB, boolean directed, Routing routing) {
        if (cameFrom == null || start == null || targetA == null || targetB == null)
            return null;
        Result best = search(graph, cameFrom, start, targetA, targetB, directed, routing);
        return best == null ? null : pathOf(1, best);
    }

    /**
     * Every spot ahead of the train in the given sense where it can stop with {@code clearance} of track
     * behind it since the last junction, plus dead ends; sorted by cost plus twice the stop position.
     *
     * @param clearance track length needed behind the stop since the last junction
     */
    public static List<Reversal> reversalPoints(TrackGraph graph, TravellingPoint leading, int sense,
                                                double clearance) {
        List<Reversal> points = new ArrayList<>();
        if (leading.node1 == null || leading.node2 == null)
            return points;

        // A sense of 0 walks forward, like findAhead.
        TrackNode cameFrom = sense >= 0 ? leading.node1 : leading.node2;
        TrackNode start = sense >= 0 ? leading.node2 : leading.node1;

        PriorityQueue<Walk> open = new PriorityQueue<>();
        open.add(new Walk(start, cameFrom, 0, 0, new ArrayList<>()));
        // Unlike search, edges are settled without facing, because this walk never turns.
        Set<Couple<TrackNode>> settled = new HashSet<>();
        while (!open.isEmpty()) {
            Walk f = open.poll();
            if (!settled.add(Couple.create(f.cameFrom(), f.node())))
                continue;

            TrackEdge arrivedOn = graph.getConnection(Couple.create(f.cameFrom(), f.node()));
            Map<TrackNode, TrackEdge> neighbors = graph.getConnectionsFrom(f.node());
            // a junction restarts the run of track measured behind the train
            double distance = neighbors.size() > 2 ? 0 : f.distance();
            boolean onward = false;
            for (Map.Entry<TrackNode, TrackEdge> entry : neighbors.entrySet()) {
                TrackNode next = entry.getKey();
                if (next == f.cameFrom() || !stepAllowed(arrivedOn, f.node(), next, entry.getValue()))
                    continue;
                // the edge's points must let the route through
                if (!canNavigateVia(entry.getValue(), next))
                    continue;
                onward = true;
                List<Couple<TrackNode>> route = new ArrayList<>(f.edges());
                route.add(Couple.create(f.node(), next));

                // stop on this edge once the clearance is reached within it
                double need = clearance - distance;
                // When need exceeds the edge's length, no stop is made on this edge, but the walk
                // still continues over it.
                if (need <= entry.getValue().getLength()) {
                    double settle = Math.max(0, need);
                    points.add(new Reversal(f.node(), next, settle, f.cost(), distance + settle, route));
                }

                // Every passable edge is walked on, so stops are collected across all reachable
                // track. The cost here ignores traffic and turntables.
                open.add(new Walk(next, f.node(), f.cost() + entry.getValue().getLength(), distance + entry.getValue().getLength(), route));
            }

            // A node with no passable continuation is a dead end. The start itself counts when
            // nothing leads on from it.
            if (!onward && arrivedOn != null) {
                // dead end: stop a short gap before the end of the edge it arrived on;
                // the cost is that of reaching the start of that edge
                double cost = f.edges().isEmpty() ? 0 : f.cost() - arrivedOn.getLength();
                // An edge of 10 gives a stop at 8; an edge of 1.5 gives 0.
                double back = Math.max(0, arrivedOn.getLength() - DEAD_END_STOP_GAP);
                // This uses the unreset f.distance, not the junction-reset distance. With 12
                // walked and an edge of 10, the stop has 10 behind it. The value fills
                // Reversal.past, while back fills position.
                double position = Math.max(0, f.distance() - (arrivedOn.getLength() - back));
                points.add(new Reversal(f.cameFrom(), f.node(), back, cost, position, f.edges()));
            }
        }

        // Cost 50 with a stop 18 along ranks as 86. List.sort is stable, so ties keep discovery
        // order.
        points.sort(java.util.Comparator.comparingDouble(p -> p.cost() + 2.0 * p.position()));
        return points;
    }

    /**
     * Whether every point on {@code edge} lets a route through towards {@code towards}.
     * An edge without points lets everything through.
     */
    private static boolean canNavigateVia(TrackEdge edge, TrackNode towards) {
        EdgeData data = edge.getEdgeData();
        if (!data.hasPoints())
            return true;
        for (TrackEdgePoint point : data.getPoints()) {
            // A single refusing point blocks the whole edge.
            if (!point.canNavigateVia(towards))
                return false;
        }
        return true;
    }

    /**
     * Queue every turntable exit and entry offered at {@code f.node}; whether the route may land is decided
     * when it reaches the target edge.
     */
    private static void queueTurntableExits(TrackGraph graph, Frontier f, PriorityQueue<Frontier> open, Routing routing) {
        // Nothing is queued unless the routing enables turntables and at least one is registered.
        if (!routing.turntables() || !TurntableRegistry.anyRegistered())
            return;
        Trace trace = routing.trace();
        List<TurntableRegistry.Exit> exits = TurntableRegistry.exits(graph, f.node, f.cameFrom, routing.trainLength(),
            routing.reversible());
        if (trace != null && exits.isEmpty()) {
            // A refusal reason is looked up only when tracing and no exit was offered.
            String refusal = TurntableRegistry.refusal(f.node, routing.trainLength());
            if (refusal != null)
                trace.note("plate head " + f.node.getLocation() + " gives no exits, " + refusal);
        }
        for (TurntableRegistry.Exit exit : exits) {
            int after = Routing.relAfter(exit, f.rel());
            if (trace != null)
                trace.offered("exit " + describe(exit) + " offered, rel " + f.rel() + " to " + after);
            boolean backsOut = ManeuverPlan.backsOut(exit);
            // Exits land on worldHead and may carry the axle penalty. The new rel is used only
            // when the routing wants a facing; otherwise it is kept.
            queueHop(f, open, exit, graph.locateNode(exit.worldHead()), routing.axleCost(backsOut),
                routing.noseAlong() ? after : f.rel(), routing.traffic());
        }
        for (TurntableRegistry.Exit entry : TurntableRegistry.entries(graph, f.node, f.cameFrom, routing.trainLength())) {
            if (trace != null)
                trace.offered("entry " + describe(entry) + " offered, rel " + f.rel());
            // Entries land on movingHead with no axle penalty and no change of facing.
            queueHop(f, open, entry, graph.locateNode(entry.movingHead()), 0, f.rel(), routing.traffic());
        }
    }

    private static String describe(TurntableRegistry.Exit exit) {
        return (exit.entry() ? "entry" : ManeuverPlan.backsOut(exit) ? "backs out" : "spins")
            + " head " + exit.movingHead() + " to " + exit.worldHead() + " turn "
            + String.format("%.0f", exit.degrees());
    }

    /** Queues the step across a turntable from {@code f.node} to {@code next}. */
    private static void queueHop(Frontier f, PriorityQueue<Frontier> open, TurntableRegistry.Exit exit,
                                 @org.jetbrains.annotations.Nullable TrackNode next, double axleCost, int rel,
                                 @org.jetbrains.annotations.Nullable RouteTraffic traffic) {
        // A head that is not in the graph, or one that is the current node, gives no hop.
        if (next == null || next == f.node)
            return;
        List<Couple<TrackNode>> edges = new ArrayList<>(f.edges());
        edges.add(Couple.create(f.node, next));
        // the first crossing is the one recorded; later hops keep it
        TurntableRegistry.Exit hop = f.hop == null ? exit : f.hop;
        // An immutable snapshot of the edges walked before the first crossing; later hops pass it
        // on unchanged.
        List<Couple<TrackNode>> toHop = f.hop == null ? List.copyOf(f.edges) : f.edgesToHop;
        // degrees turned count as distance and cost
        double turn = exit.degrees() * DEGREE_COST;
        // traffic on the first plate adds to the cost
        double blocked = f.hop == null && traffic != null ? traffic.plateCost(exit.plate()) : 0;
        open.add(new Frontier(next, f.node, f.distance + turn, f.cost + turn + axleCost + blocked, edges, hop, toHop, rel));
    }

    // an undirected target also matches the edge in reverse
    private static boolean isTarget(TrackNode a, TrackNode b, TrackNode targetA, TrackNode targetB, boolean directed) {
        // Nodes are matched by identity, not by location.
        if (a == targetA && b == targetB)
            return true;
        return !directed && a == targetB && b == targetA;
    }
}
