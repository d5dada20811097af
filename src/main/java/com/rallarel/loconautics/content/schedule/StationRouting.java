package com.rallarel.loconautics.content.schedule;

import com.google.common.collect.ImmutableList;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.turntable.Turntable;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.rallarel.loconautics.trainphysics.station.ConsistNose;
import com.rallarel.loconautics.trainphysics.station.StationOccupancy;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.createmod.catnip.data.Couple;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Picks the station a schedule train drives to and the leg that gets it there, and says why when none can be reached. */
public final class StationRouting {

    /**
     * The same text goes into the rejection list and the NOSE_AGAINST cause, so both read alike.
     */
    private static final String NOSE_AGAINST_TEXT = " would end with its nose against the station facing";

    private StationRouting() {}

    /** The leg chosen for one stop, or why no route reaches any station wanted. */
    public static final class Plan {
        public SchedulePath best;
        public boolean anyMatch;
        /** Cost of the chosen leg in blocks, occupied station penalty included. */
        public double bestCost = Double.POSITIVE_INFINITY;
        /** The leg sense the route starts in, 1 cab first, -1 backing. */
        public int bestRel;
        /** The best leg runs to a reversal point, not to the stop. */
        public boolean reversal;
        /** The train runs in maneuver mode. */
        public boolean maneuver;
        /** The nose must end along the facing here, and {@link #backRoom} is how much track behind the stop backing in needs. */
        public boolean noseAlong; public double backRoom;
        /** The route-search trace, null outside a maneuver. */
        @Nullable public SchedulePathfinder.Trace trace;
        /** Nose position on its edge, same space the path points use. */
        public TravellingPoint nose;
        /** The chosen station that is occupied, so the train waits for it. */
        @Nullable public GlobalStation waitFor;
        /** Why a parked train leaves no room for this consist, only set on a waiting verdict. */
        @Nullable public String noRoom;
        /** The train parked at the chosen station that this one berths behind. */
        @Nullable public SableTrain berthed;
        /** Why no station route exists; the earliest kind found wins. */
        @Nullable public Cause cause;
        /** An empty leg to the station the train already stands at, used in a maneuver when nothing else is found. */
        @Nullable public SchedulePath stayPut;
        public int stayRel;
        public final List<String> rejected = new ArrayList<>();

        void blame(Cause found) {
            // The kind with the lowest ordinal in Why wins, so the enum's declaration order is the
            // priority among causes. A later, lower-ranked cause never replaces an earlier,
            // higher-ranked one.
            if (cause == null || found.kind().ordinal() < cause.kind().ordinal()) cause = found;
        }
    }

    /** Plans with occupied stations judged. */
    @Nullable
    public static Plan plan(SableScheduleRuntime runtime, Predicate<GlobalStation> wanted) {
        return plan(runtime, wanted, true);
    }

    /** Plans without requiring the nose to land front first. */
    @Nullable
    public static Plan plan(SableScheduleRuntime runtime, Predicate<GlobalStation> wanted, boolean spread) {
        return plan(runtime, wanted, spread, false);
    }

    /**
     * Finds the best leg to a wanted station, or null when the nose is not on a track graph.
     */
    @Nullable
    public static Plan plan(SableScheduleRuntime runtime, Predicate<GlobalStation> wanted, boolean spread, boolean landFront) {
        RailCarriage rail = TrainStations.noseRail(runtime.train());
        TravellingPoint nose = TrainStations.nosePoint(runtime.train());
        TrackGraph graph = RailSeams.liveGraphOf(nose, rail == null ? null : rail.graph());
        if (graph == null || nose == null) return null;
        int sense = SableTrainDriver.noseSense(runtime.train(), nose);
        ScheduleReadiness.Reach reach = reachOf(runtime.train());
        /* When the heading points against the axle, the two reach directions swap. */
        Vec3 axleFront = SableTrainDriver.axleNose(runtime.train());
        Vec3 heading = SableTrainDriver.headingNose(runtime.train());
        // This is null when either vector is missing. A dot product of exactly 0 counts as
        // leading.
        Boolean headingLeadsAxle = axleFront != null && heading != null ? axleFront.dot(heading) >= 0 : null;
        // Forward and backward reach are swapped so they follow the heading rather than the axle.
        if (headingLeadsAxle != null && !headingLeadsAxle) reach = new ScheduleReadiness.Reach(reach.backward(), reach.forward());
        double length = consistLength(runtime);
        SchedulePathfinder.Routing routing = SchedulePathfinder.Routing.through(length)
            .around(RouteTraffic.around(runtime.train(), graph));
        boolean maneuver = runtime.maneuver();
        /* The nose must end along the facing only in a maneuver that lands front first, and never for a two-cab train. */
        boolean twoCabs = reach.forward() && reach.backward();
        boolean noseAlong = maneuver && landFront && !twoCabs;
        SchedulePathfinder.Trace trace = maneuver ? new SchedulePathfinder.Trace() : null;
        if (trace != null) {
            routing = routing.tracing(trace);
            traceHeading(runtime, graph, nose, sense);
        }
        /* The nose rule is logged, then a maneuver may try any leg sense. */
        if (maneuver) LoconauticsConstants.LOGGER.info(
            "[maneuver] {} nose rule: cabs {} (cab way {} other way {}) heading leads axle {} landFront {} so the nose must end along the station facing {}, any leg sense may get there",
            shortId(runtime.train()), twoCabs ? "two" : "one", reach.forward(), reach.backward(),
            headingLeadsAxle, landFront, noseAlong);
        // This must come after twoCabs and noseAlong are worked out. Both read the train's real
        // reach, and from here on a maneuver treats both senses as reachable.
        if (maneuver) reach = new ScheduleReadiness.Reach(true, true);
        // Only a maneuver forces a leg sense. Pass 0 tries just that sense, where 1 allows only
        // the cab-first leg, -1 only the backing leg, and 0 both. Pass 1 runs only when a forced
        // sense found neither a leg nor a wait, and it tries both senses.
        int forced = maneuver ? runtime.plannedRel() : 0;
        Plan plan = null;
        for (int pass = 0; pass < 2; pass++) {
            int only = pass == 0 ? forced : 0;
            // Each pass starts from a fresh Plan, so the forced pass's rejections and blame do not
            // leak into the retry. They are reported through maneuverPlanFailed instead.
            plan = new Plan();
            plan.nose = nose;
            plan.maneuver = maneuver;
            plan.noseAlong = noseAlong;
            plan.backRoom = maneuver ? clearanceOf(runtime, length) : 0;
            plan.trace = trace;
            /* A leg is only tried in a sense the train may start in. */
            if (reach.forward() && only >= 0) {
                planAll(plan, runtime, graph, sense, 1, routing.reversing(reach.backward()).axleLeading(headingLeadsAxle).arriving(noseAlong, 1), wanted, spread);
                traceLeg(plan, runtime, 1, sense);
            }
            if (reach.backward() && only <= 0) {
                // The axle-leading flag is inverted for the backing leg, and an unknown flag stays
                // unknown.
                planAll(plan, runtime, graph, -sense, -1, routing.reversing(reach.forward()).axleLeading(headingLeadsAxle == null ? null : !headingLeadsAxle).arriving(noseAlong, -1), wanted, spread);
                traceLeg(plan, runtime, -1, -sense);
            }
            // A wait also ends the search, because an occupied station is a verdict and not a
            // failure to route.
            if (only == 0 || plan.best != null || plan.waitFor != null) break;
            /* The forced leg sense found nothing: report it and retry with both senses. */
            runtime.maneuverPlanFailed(String.join("; ", new LinkedHashSet<>(plan.rejected)));
        }
        if (maneuver) LoconauticsConstants.LOGGER.info(
            "[maneuver] {} plan gate: best={} waitFor={} anyMatch={} reversalAllowed={} forced={} reach={}/{} sense={} rejected={}",
            shortId(runtime.train()), plan.best != null, plan.waitFor != null, plan.anyMatch,
            runtime.reversalAllowed(), forced, reach.forward(), reach.backward(), sense, plan.rejected);
        /* No route and no wait: staying at the station the train already stands at beats reversing out and back in. */
        if (maneuver && plan.best == null && plan.waitFor == null && plan.stayPut != null) {
            LoconauticsConstants.LOGGER.info("[maneuver-cycle] {} no loop back to {}, staying put instead of reversing out and in",
                shortId(runtime.train()), plan.stayPut.station().name);
            plan.best = plan.stayPut;
            plan.bestRel = plan.stayRel;
            plan.bestCost = 0;
            plan.berthed = null;
            plan.rejected.clear();
            runtime.clearStatus();
            runtime.startCooldown();
        }
        if (maneuver && runtime.reversalAllowed()) {
            if (plan.best == null && plan.waitFor == null) {
                planReversal(plan, runtime, graph, sense, length, routing, wanted, false);
            } else if (plan.best != null && plan.best.hop() != null) {
                /* A plate leg is replaced by a junction reversal when one reaches the station. */
                preferJunction(plan, runtime, graph, sense, length, routing, wanted);
            }
        }
        if (maneuver) {
            runtime.recordBerth(plan.best != null ? plan.berthed : null);
            runtime.explainManeuver(plan.best == null && plan.waitFor == null && plan.cause != null
                ? plan.cause.component() : null);
            traceExits(runtime, trace);
        }
        if (maneuver && plan.best != null && plan.reversal) runtime.recordReversalLeg(plan.bestRel);
        else if (maneuver && plan.best != null) runtime.recordManeuverLeg(plan.best, plan.bestRel);
        // Duplicate rejections are removed, keeping first-seen order. The list is final, so it is
        // refilled in place.
        List<String> unique = new ArrayList<>(new LinkedHashSet<>(plan.rejected));
        plan.rejected.clear(); plan.rejected.addAll(unique);
        return plan;
    }

    /** Logs which way the cab end looks on the nose's edge and how many ways lead on past each end. */
    private static void traceHeading(SableScheduleRuntime runtime, TrackGraph graph, TravellingPoint nose,
                                     int sense) {
        TrackNode ahead = sense >= 0 ? nose.node2 : nose.node1;
        TrackNode behind = sense >= 0 ? nose.node1 : nose.node2;
        // One connection is the edge the nose sits on, so it is not counted. The value is -1 when
        // the node is missing.
        int aheadWays = ahead == null ? -1 : graph.getConnectionsFrom(ahead).size() - 1;
        int behindWays = behind == null ? -1 : graph.getConnectionsFrom(behind).size() - 1;
        LoconauticsConstants.LOGGER.info(
            "[maneuver] {} start heading: cab end looks sense {} on edge {}->{}, ways on past the cab end {} (dead end ahead {}), ways on past the tail end {}",
            shortId(runtime.train()), sense, nose.node1 == null ? "none" : nose.node1.getLocation(),
            nose.node2 == null ? "none" : nose.node2.getLocation(), aheadWays, aheadWays <= 0, behindWays);
    }

    /** One line per leg tried. */
    private static void traceLeg(Plan plan, SableScheduleRuntime runtime, int rel, int sense) {
        LoconauticsConstants.LOGGER.info("[maneuver] {} leg {} sense {} tried, best {} reason {}",
            shortId(runtime.train()), rel > 0 ? "cab first" : "backing", sense, plan.best != null,
            plan.cause == null ? "none" : plan.cause.kind());
    }

    /** Logs how often plate exits were offered and every search line traced. */
    private static void traceExits(SableScheduleRuntime runtime, SchedulePathfinder.Trace trace) {
        if (trace == null) return;
        LoconauticsConstants.LOGGER.info("[maneuver] {} plate exits offered {} times, {} distinct search lines follow",
            shortId(runtime.train()), trace.offered(), trace.lines().size());
        for (String line : trace.lines()) LoconauticsConstants.LOGGER.info("[maneuver] {} search {}", shortId(runtime.train()), line);
    }

    /**
     * Whether the path arrives along the station edge's direction, read from the last edge of its route. null when the nose is nowhere on the graph or the order cannot be told.
     */
    @Nullable
    static Boolean travelAlongFacing(SableTrain train, SchedulePath path) {
        RailCarriage rail = TrainStations.noseRail(train);
        TravellingPoint nose = TrainStations.nosePoint(train);
        TrackGraph graph = RailSeams.liveGraphOf(nose, rail == null ? null : rail.graph());
        if (graph == null || nose == null || path.station() == null) return null;
        TrackGraphLocation loc = SchedulePlanner.locationOf(graph, path.station());
        TrackNode a = graph.locateNode(loc.edge.getFirst()), b = graph.locateNode(loc.edge.getSecond());
        if (a == null || b == null) return null;
        List<Couple<TrackNode>> route = path.route();
        if (route != null && !route.isEmpty()) {
            Couple<TrackNode> last = route.get(route.size() - 1);
            // The last route edge running from a to b means arrival along the facing, and b to a
            // means against it. Any other edge is unknown.
            if (last.getFirst() == a && last.getSecond() == b) return true;
            return last.getFirst() == b && last.getSecond() == a ? false : null;
        }
        // With no route the stop is on the current edge. It counts as along whenever its position
        // there can be told.
        return Double.isNaN(SchedulePlanner.aheadOnCurrentEdge(nose, a, b, loc)) ? null : true;
    }

    /** Which ways the train can be driven; a ghost train only forward. */
    private static ScheduleReadiness.Reach reachOf(SableTrain train) {
        // A ghost train is only ever driven forward.
        if (train.isGhost()) return ScheduleReadiness.Reach.FORWARD;
        return ScheduleReadiness.reach(SableTrainDriver.axleSub(train), train.id(),
            SableTrainDriver.axleFacing(train));
    }

    /** Whether the train can be driven both ways. */
    static boolean twoCabs(SableTrain train) {
        ScheduleReadiness.Reach reach = reachOf(train);
        return reach.forward() && reach.backward();
    }

    /**
     * Replaces the plate plan with a junction reversal when one reaches a free station.
     */
    private static void preferJunction(Plan plan, SableScheduleRuntime runtime, TrackGraph graph, int sense,
                                       double length, SchedulePathfinder.Routing routing, Predicate<GlobalStation> wanted) {
        // A separate Plan keeps a failed junction search from touching the plate plan. Its
        // rejections and blame are dropped.
        Plan junction = new Plan();
        junction.nose = plan.nose;
        junction.maneuver = true;
        junction.noseAlong = plan.noseAlong;
        junction.backRoom = plan.backRoom;
        junction.trace = plan.trace;
        // skipTaken makes the search ignore occupied stations, so the chosen junction reversal
        // always ends at a free one.
        planReversal(junction, runtime, graph, sense, length, routing, wanted, true);
        String id = shortId(runtime.train());
        if (junction.best == null) {
            LoconauticsConstants.LOGGER.info("[maneuver] {} plate plan cost {} kept, no junction reversal reaches the station", id, String.format("%.1f", plan.bestCost));
            return;
        }
        LoconauticsConstants.LOGGER.info(
            "[maneuver] {} junction reversal cost {} replaces the plate plan cost {}, the reversal needs no turn and the nose rule holds on its second leg",
            id, String.format("%.1f", junction.bestCost), String.format("%.1f", plan.bestCost));
        plan.best = junction.best;
        plan.bestRel = junction.bestRel;
        plan.bestCost = junction.bestCost;
        plan.reversal = true;
        // A reversal leg neither waits nor berths, so the plate plan's wait and berth fields no
        // longer apply.
        plan.waitFor = null;
        plan.berthed = null;
        plan.noRoom = null;
    }

    /**
     * Finds a point past a switch to drive to, from which the train reverses to a wanted station, and keeps the cheapest in the plan.
     */
    private static void planReversal(Plan plan, SableScheduleRuntime runtime, TrackGraph graph, int sense,
                                     double length, SchedulePathfinder.Routing routing, Predicate<GlobalStation> wanted, boolean skipTaken) {
        double span = wheelSpan(plan, runtime, graph);
        // The reversal clearance is the wheel span plus 1. With no bogey span it is the body
        // length plus 1. For example, a span of 12 with head and tail overhangs of 2 and 3 needs
        // 18 past the switch.
        double clearance = (span > 0 ? span : length) + 1;
        traceConsist(runtime, length, span, clearance);
        double roomFound = 0; boolean tooShort = false, roomEnough = false;
        List<GlobalStation> stations = new ArrayList<>();
        for (GlobalStation station : graph.getPoints(EdgePointType.STATION))
            if (wanted.test(station) && !station.assembling) stations.add(station);
        double best = Double.POSITIVE_INFINITY;
        for (int rel : new int[] {1, -1}) {
            TravellingPoint leadEnd = leadPoint(plan, runtime.train(), rel);
            // The lead end's own sense is used when it is not the nose. Multiplying by rel turns
            // that sense into the direction of this leg.
            int travel = rel * (leadEnd == plan.nose ? sense : SableTrainDriver.noseSense(runtime.train(), leadEnd));
            // After the reversal the other end leads, so the second leg must arrive with the
            // opposite leg sense.
            SchedulePathfinder.Routing second = routing.reversing(true).arriving(plan.noseAlong, -rel);
            List<SchedulePathfinder.Reversal> points = SchedulePathfinder.reversalPoints(graph, leadEnd, travel, clearance);
            LoconauticsConstants.LOGGER.info("[maneuver] {} reversal search sense {} found {} candidate points, clearance {}",
                shortId(runtime.train()), rel > 0 ? "cab first" : "backing", points.size(), clearance);
            // Only the first six candidates are logged.
            for (int i = 0; i < Math.min(points.size(), 6); i++) {
                SchedulePathfinder.Reversal p = points.get(i);
                LoconauticsConstants.LOGGER.info("[maneuver] {} point {} {} {}->{} stop {} cost {} past {} edges {}",
                    shortId(runtime.train()), rel > 0 ? "cab first" : "backing", i, p.from().getLocation(),
                    p.to().getLocation(), String.format("%.1f", p.position()), String.format("%.1f", p.cost()),
                    String.format("%.1f", p.past()), p.edges().size());
            }
            int tries = 0;
            for (SchedulePathfinder.Reversal point : points) {
                // The 1e-6 slack lets a point whose room equals the clearance pass despite
                // rounding. A short point still records the largest room seen, which is reported
                // if nothing fits.
                if (point.past() + 1.0e-6 < clearance) { tooShort = true; roomFound = Math.max(roomFound, point.past()); continue; }
                roomEnough = true;
                /* Cost of driving out to the point and back along its edge. */
                double lead = point.cost() + 2 * point.position();
                // Once the outward part alone costs as much as the best total, this point and all
                // later ones are skipped.
                if (lead >= best) break;
                /* Caps the points tried. */
                if (++tries > LoconauticsConstants.MANEUVER_REVERSAL_MAX_TRIES) {
                    LoconauticsConstants.LOGGER.info("[maneuver] {} reversal search stopped after {} points",
                        shortId(runtime.train()), tries - 1);
                    break;
                }
                for (GlobalStation station : stations) {
                    // The verdict gets a null route, so no berth is measured and any parked train
                    // counts as occupied unless it is one of the runtime's former trains. Its
                    // rejection list is discarded.
                    if (skipTaken && verdict(plan, runtime, graph, station, null, rel, new ArrayList<>()).occupied()) continue;
                    TrackGraphLocation loc = SchedulePlanner.locationOf(graph, station);
                    // The return search starts from the far node back toward the near one, because
                    // the train reverses on the point's edge.
                    SchedulePathfinder.Path back = SchedulePathfinder.findFrom(graph, point.to(), point.from(),
                        graph.locateNode(loc.edge.getFirst()), graph.locateNode(loc.edge.getSecond()), false, second);
                    traceReturn(graph, runtime, rel, point, station, loc, second, back, lead, best);
                    if (back == null || lead + back.cost() >= best) continue;
                    Cause tight = plan.noseAlong ? backingRoom(graph, plan, station, loc, back.edges(), back.landRel()) : null;
                    if (tight != null) { plan.rejected.add(station.name + tight.text()); plan.blame(tight); continue; }
                    best = lead + back.cost();
                    TrackGraphLocation stop = new TrackGraphLocation();
                    stop.graph = graph;
                    stop.edge = Couple.create(point.from().getLocation(), point.to().getLocation());
                    stop.position = point.position();
                    // The reversal stop has no station, because the station is reached by the
                    // second leg.
                    plan.best = new SchedulePath(stop, travel, point.edges(), null);
                    plan.bestRel = rel;
                    plan.bestCost = best;
                    plan.reversal = true;
                    LoconauticsConstants.LOGGER.info(
                        "[maneuver] {} reversal chosen: leg one {} blocks then {} along the edge, {} past the last switch (needs {}, wheel span {} plus {}), the {} end lands on the stop, leg two {} blocks to \"{}\", total {}",
                        shortId(runtime.train()), String.format("%.1f", point.cost()), String.format("%.1f", point.position()),
                        String.format("%.1f", point.past()), String.format("%.1f", clearance), String.format("%.1f", span), String.format("%.1f", 1.0),
                        rel > 0 ? "cab" : "tail", String.format("%.1f", back.cost()), station.name, String.format("%.1f", best));
                }
            }
        }
        if (plan.best == null) blameReversal(plan, runtime, tooShort, roomEnough, clearance, roomFound);
    }

    /** Track needed behind a stop to back in: the bogey span, or the body length without one, plus two. */
    private static double clearanceOf(SableScheduleRuntime runtime, double length) {
        double span = bogeySpan(runtime);
        // The margin here is 2 blocks, against 1 for the reversal clearance. For example, a bogey
        // span of 10 needs 12 blocks behind the stop.
        return (span > 0 ? span : length) + 2;
    }

    /** The bogey span plus how far each end of the consist reaches past its outer bogeys. */
    private static double wheelSpan(Plan plan, SableScheduleRuntime runtime, TrackGraph graph) {
        double span = bogeySpan(runtime);
        if (span <= 0) return 0;
        List<TrainLength.BogeyPlace> places = TrainLength.places(runtime.train().level(), runtime.train().car().subLevelId());
        ConsistNose.Nose tail = ConsistNose.tail(runtime.train());
        // Without both end points on an edge the overhangs are not known, so the bare span is
        // returned.
        if (plan.nose == null || plan.nose.edge == null || tail == null || tail.point() == null
            || tail.point().edge == null) return span;
        Vec3 head = tail.rail().worldPointOf(plan.nose);
        Vec3 last = tail.rail().worldPointOf(tail.point());
        // bogeySpan was above 0, so there are at least two places. The first place is measured
        // from the nose and the last from the tail.
        Vector3d first = places.get(0).world(), end = places.get(places.size() - 1).world();
        double headReach = head.distanceTo(new Vec3(first.x, first.y, first.z));
        double tailReach = last.distanceTo(new Vec3(end.x, end.y, end.z));
        return span + headReach + tailReach;
    }

    /** Blames a failed reversal search on missing room past the switch, or on no way to turn. */
    private static void blameReversal(Plan plan, SableScheduleRuntime runtime, boolean tooShort,
                                      boolean roomEnough, double clearance, double roomFound) {
        boolean plateTurn = plan.trace != null && plan.trace.offered() > 0;
        String id = shortId(runtime.train());
        // NO_ROOM is claimed only when every candidate was too short and no plate exit was
        // offered. Otherwise NO_TURN is used, but only if nothing was blamed earlier.
        if (tooShort && !roomEnough && !plateTurn) {
            plan.blame(new Cause(Why.NO_ROOM, "", " has no room to reverse",
                String.format("%.0f", clearance), String.format("%.0f", roomFound)));
            LoconauticsConstants.LOGGER.info("[maneuver] {} no room to reverse, needs {} past the switch, track has {}",
                id, String.format("%.1f", clearance), String.format("%.1f", roomFound));
        } else if (plan.cause == null) plan.blame(new Cause(Why.NO_TURN, "", " has no way to turn the train"));
        LoconauticsConstants.LOGGER.info(
            "[maneuver] {} reversal found nothing, dead end, room short {} room enough {} plate exits offered {} reason {}",
            id, tooShort, roomEnough, plateTurn, plan.cause == null ? "none" : plan.cause.kind());
    }

    /** Logs the return leg per candidate station, with looser searches when it fails. */
    private static void traceReturn(TrackGraph graph, SableScheduleRuntime runtime, int rel,
                                    SchedulePathfinder.Reversal point, GlobalStation station,
                                    TrackGraphLocation loc, SchedulePathfinder.Routing routing,
                                    SchedulePathfinder.Path back, double lead, double best) {
        TrackNode a = graph.locateNode(loc.edge.getFirst()), b = graph.locateNode(loc.edge.getSecond());
        String relName = rel > 0 ? "cab first" : "backing";
        if (back != null) {
            LoconauticsConstants.LOGGER.info("[maneuver] {} return {} point {}->{} at {} lead {} station \"{}\" ok, back {} total {} best {}",
                shortId(runtime.train()), relName, point.from().getLocation(), point.to().getLocation(),
                String.format("%.1f", point.position()), String.format("%.1f", lead), station.name,
                String.format("%.1f", back.cost()), String.format("%.1f", lead + back.cost()), best);
            return;
        }
        SchedulePathfinder.Path undirected = SchedulePathfinder.findFrom(graph, point.to(), point.from(), a, b, false, routing);
        SchedulePathfinder.Path bare = SchedulePathfinder.findFrom(graph, point.to(), point.from(), a, b, false, SchedulePathfinder.Routing.NONE);
        SchedulePathfinder.Path forwardOn = SchedulePathfinder.findFrom(graph, point.from(), point.to(), a, b, false, SchedulePathfinder.Routing.NONE);
        LoconauticsConstants.LOGGER.info("[maneuver] {} return {} point {}->{} at {} past {} lead {} station \"{}\" on edge {}->{} FAILED, undirected={} noRouting={} sameWayNoRouting={} conn(from)={} conn(to)={}",
            shortId(runtime.train()), relName, point.from().getLocation(), point.to().getLocation(),
            String.format("%.1f", point.position()), String.format("%.1f", point.past()), String.format("%.1f", lead),
            station.name, loc.edge.getFirst(), loc.edge.getSecond(),
            undirected == null ? "null" : String.format("%.1f", undirected.cost()),
            bare == null ? "null" : String.format("%.1f", bare.cost()),
            forwardOn == null ? "null" : String.format("%.1f", forwardOn.cost()),
            graph.getConnectionsFrom(point.from()).size(), graph.getConnectionsFrom(point.to()).size());
    }

    /** End-to-end bogey separation in blocks, 0 with fewer than two bogeys or no train. */
    private static double bogeySpan(SableScheduleRuntime runtime) {
        if (runtime.train() == null || runtime.train().car() == null || runtime.train().level() == null) return 0;
        List<TrainLength.BogeyPlace> places = TrainLength.places(runtime.train().level(), runtime.train().car().subLevelId());
        // The last place's offset is taken as the span.
        return places.size() < 2 ? 0 : places.get(places.size() - 1).offset();
    }

    /** Logs the consist chain and the lengths the reversal search uses. */
    private static void traceConsist(SableScheduleRuntime runtime, double length, double span, double clearance) {
        ServerLevel level = runtime.train().level();
        UUID id = runtime.train().car().subLevelId();
        List<String> chain = new ArrayList<>();
        for (UUID car : TrainConsist.orderedChain(level, id)) chain.add(car.toString().substring(0, 8));
        LoconauticsConstants.LOGGER.info("[maneuver] {} consist chain {} linked {} bodyLength {} bogeySpan {} clearance {}",
            shortId(runtime.train()), chain, TrainConsist.connectedSubLevels(level, id).size(),
            String.format("%.1f", length), String.format("%.1f", span), String.format("%.1f", clearance));
    }

    /** Body length of the consist, 0 when the train has no car or level. */
    private static double consistLength(SableScheduleRuntime runtime) {
        // A length of 0 makes the reversal clearance fall back to the bare margin.
        if (runtime.train() == null || runtime.train().car() == null || runtime.train().level() == null) return 0;
        return TrainLength.consistLength(runtime.train().level(), runtime.train().car().subLevelId());
    }

    /**
     * Prices the route to every wanted station in one leg sense and keeps the cheapest in the plan.
     */
    private static void planAll(Plan plan, SableScheduleRuntime runtime, TrackGraph graph, int sense, int rel,
                                SchedulePathfinder.Routing routing, Predicate<GlobalStation> wanted, boolean spread) {
        TravellingPoint nose = plan.nose;
        List<String> rejected = plan.rejected;
        // This local copy starts from the plan's best cost. When the second leg sense is priced,
        // it must beat the first sense's cheapest leg, not start over. plan.bestCost is kept in
        // step with it.
        double bestCost = plan.bestCost;
        for (GlobalStation station : graph.getPoints(EdgePointType.STATION)) {
            if (!wanted.test(station)) continue;
            // This is set before any rejection, so it means a wanted station exists even when none
            // can be routed.
            plan.anyMatch = true;
            TrackGraphLocation loc = SchedulePlanner.locationOf(graph, station);
            TrackNode a = graph.locateNode(loc.edge.getFirst()), b = graph.locateNode(loc.edge.getSecond());
            if (a == null || b == null) {
                rejected.add(station.name + " sits on an edge whose nodes are not in the graph");
                continue;
            }
            if (station.assembling) {
                // Assembling stations are skipped before any pricing.
                rejected.add(station.name + " is in assembly mode, take the station out of assembly mode");
                continue;
            }
            /* A train standing still at a station it has not just left is already there. */
            boolean alreadyHere = TrainStations.sameStation(station, runtime.train().atStation());
            // The stop counts as reached only at a speed of 0.03 or less. The empty leg costs 0
            // and returns at once, so no later station in this sense is priced.
            if (alreadyHere && !runtime.justDeparted(station) && Math.abs(runtime.train().speed()) <= 0.03) {
                runtime.clearStatus();
                plan.best = new SchedulePath(loc, sense, ImmutableList.of(), station);
                plan.bestCost = 0; plan.bestRel = rel; plan.waitFor = null; plan.berthed = null;
                return;
            }
            // A train standing at a station it just left is not treated as arrived. In a maneuver
            // it is remembered as the fallback stayPut leg instead.
            if (alreadyHere && plan.maneuver && Math.abs(runtime.train().speed()) <= 0.03) {
                plan.stayPut = new SchedulePath(loc, sense, ImmutableList.of(), station);
                plan.stayRel = rel;
            }
            /* Occupancy is only judged when spreading and not already at the station. */
            boolean judged = spread && !alreadyHere;
            double ahead = alreadyHere ? Double.NaN : SchedulePlanner.aheadOnCurrentEdge(nose, a, b, loc);
            // Sense is 1 or -1, so this takes only a stop strictly ahead in the travel sense. An
            // ahead of exactly 0 has signum 0 and falls through to the pathfinder.
            if (!Double.isNaN(ahead) && Math.signum(ahead) == sense) {
                /* The stop lies ahead on the current edge. */
                if (noseAlongRefusesBacking(plan, runtime, station, rel)) continue;
                Verdict verdict = judged ? verdict(plan, runtime, graph, station, ImmutableList.of(), rel, rejected) : Verdict.FREE;
                // An occupied station costs 300 extra blocks. For example, 40 blocks ahead but
                // occupied gives 340, so a free station up to 340 blocks away is preferred.
                double gap = Math.abs(ahead) + penaltyOf(verdict);
                if (gap < bestCost) {
                    bestCost = gap; plan.bestCost = bestCost;
                    plan.bestRel = rel;
                    pick(plan, verdict, station, verdict.settle(new SchedulePath(loc, sense, ImmutableList.of(), station)));
                }
                continue;
            }
            SchedulePathfinder.Path found = SchedulePathfinder.findAhead(graph, nose, a, b, sense, !plan.maneuver, routing);
            if (found == null) {
                Cause cause = causeOf(runtime, graph, nose, a, b, sense, routing, plan.noseAlong, station.name);
                rejected.add(station.name + cause.text()); plan.blame(cause);
                traceRefused(plan, runtime, station, loc, rel, sense);
                continue;
            }
            // Only legs without a plate are checked, since a plate leg's arrival is settled by the
            // turn.
            Cause tight = plan.noseAlong && found.hop() == null ? backingRoom(graph, plan, station, loc, found.edges(), found.landRel()) : null;
            if (tight != null) {
                /* Backing in would run out of track behind the stop. */
                rejected.add(station.name + tight.text()); plan.blame(tight);
                continue;
            }
            Verdict verdict = judged ? verdict(plan, runtime, graph, station, found.hop() == null ? found.edges() : null, rel, rejected) : Verdict.FREE;
            double cost = found.cost() + penaltyOf(verdict);
            // On a tie the station priced first is kept.
            if (cost >= bestCost) continue;
            // A plate leg that cannot be turned into a turntable leg is dropped, and its reason is
            // recorded. A null result for a plain leg falls back to the plain path below.
            SchedulePath leg = SchedulePlanner.toTurntable(graph, found, reason -> rejected.add(station.name + " " + reason));
            if (leg == null && found.hop() != null) continue;
            bestCost = cost; plan.bestCost = bestCost;
            plan.bestRel = rel;
            traceChosen(plan, runtime, station, loc, rel, found);
            pick(plan, verdict, station, leg != null ? leg : verdict.settle(new SchedulePath(loc, found.direction(), found.edges(), station)));
        }
    }

    /** Whether backing into the station on the train's own edge parks the nose against the facing, and blames it when it does. */
    private static boolean noseAlongRefusesBacking(Plan plan, SableScheduleRuntime runtime, GlobalStation station, int rel) {
        if (plan.noseAlong && rel <= 0) {
            plan.rejected.add(station.name + NOSE_AGAINST_TEXT);
            plan.blame(new Cause(Why.NOSE_AGAINST, station.name, NOSE_AGAINST_TEXT));
            LoconauticsConstants.LOGGER.info("[maneuver] {} refused {}, the stop is on the current edge and backing there ends with the nose against the facing",
                shortId(runtime.train()), station.name);
            return true;
        }
        return false;
    }

    /** Whether backing into the station leaves the consist's tail too short past the stop, and the measured blame when it does. */
    @Nullable
    private static Cause backingRoom(TrackGraph graph, Plan plan, GlobalStation station, TrackGraphLocation loc, List<Couple<TrackNode>> edges, int landRel) {
        // Only a backing arrival whose last edge is the station's own edge, in either orientation,
        // is checked. A cab-first arrival needs no room behind the stop.
        if (landRel > 0 || edges.isEmpty()) return null;
        TrackNode a = graph.locateNode(loc.edge.getFirst()), b = graph.locateNode(loc.edge.getSecond());
        Couple<TrackNode> last = edges.get(edges.size() - 1);
        boolean along = last.getFirst() == a && last.getSecond() == b;
        if (!along && (last.getFirst() != b || last.getSecond() != a)) return null;
        TrackEdge edge = graph.getConnection(Couple.<TrackNode>create(a, b));
        if (edge == null) return null;
        // This is the room from the stop to the end of the station edge in the direction of
        // travel. For example, on a 20-block edge with the stop at 6, 14 blocks remain going along
        // and 6 going against.
        double toEdgeEnd = along ? edge.getLength() - loc.position : loc.position;
        double room = roomPast(graph, along ? a : b, along ? b : a, toEdgeEnd, plan.backRoom);
        LoconauticsConstants.LOGGER.info("[maneuver] backing into {} travels {} the facing, track past the mark {} blocks, the consist needs {}",
            station.name, along ? "along" : "against", String.format("%.1f", room), String.format("%.1f", plan.backRoom));
        if (room >= plan.backRoom) return null;
        return new Cause(Why.END_ROOM, station.name, " ends too soon behind its stop to back into",
            String.format("%.0f", plan.backRoom), String.format("%.0f", room));
    }

    /** Track past the stop up to a dead end, walked until enough is found; a junction counts as unlimited room. */
    private static double roomPast(TrackGraph graph, TrackNode behind, TrackNode at, double room, double enough) {
        // The walk follows single track only until enough room is found. A dead end returns what
        // was counted, and a branch counts as unlimited room.
        while (room < enough) {
            TrackNode next = null; TrackEdge edge = null; int ways = 0;
            for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(at).entrySet())
                if (entry.getKey() != behind) { ways++; next = entry.getKey(); edge = entry.getValue(); }
            if (ways == 0) return room;
            if (ways > 1) return Double.POSITIVE_INFINITY;
            room += edge.getLength(); behind = at; at = next;
        }
        return room;
    }

    private static String facingOf(TrackGraphLocation loc) {
        return loc.edge.getFirst() + "->" + loc.edge.getSecond();
    }

    /** Logs a station refused under the nose rule. */
    private static void traceRefused(Plan plan, SableScheduleRuntime runtime, GlobalStation station, TrackGraphLocation loc, int rel, int sense) {
        if (!plan.noseAlong) return;
        LoconauticsConstants.LOGGER.info(
            "[maneuver] {} no route to {} with the nose along its facing {}, leg {} sense {}, the reason is in the plan gate line",
            shortId(runtime.train()), station.name, facingOf(loc), rel > 0 ? "cab first" : "backing", sense);
    }

    /** Logs the leg chosen under the nose rule, how it lands and how it uses a plate. */
    private static void traceChosen(Plan plan, SableScheduleRuntime runtime, GlobalStation station, TrackGraphLocation loc, int rel, SchedulePathfinder.Path found) {
        if (!plan.noseAlong) return;
        TurntableRegistry.Exit hop = found.hop();
        int landRel = found.landRel();
        String exit = hop == null ? "no plate" : hop.entry() ? "plate entry, leaves the choice to the turn"
            : (ManeuverPlan.backsOut(hop) ? "plate exit that backs out" : "plate exit that spins")
            + ", the cab end leads after it " + (SchedulePathfinder.Routing.relAfter(hop, rel) > 0);
        String land = hop != null ? "on a plate first"
            : landRel > 0 ? "cab first, nose along the facing" : "backing, nose along the facing";
        LoconauticsConstants.LOGGER.info("[maneuver] {} nose rule picked {} leg {} direction {} lands {} station faces {} via {}",
            shortId(runtime.train()), station.name, rel > 0 ? "cab first" : "backing", found.direction(), land, facingOf(loc), exit);
    }

    private static double penaltyOf(Verdict verdict) {
        return (verdict.occupied() ? 300.0 : 0.0);
    }

    /** Settles the verdicts into the plan fields one station contributed; a berthing train is not a wait. */
    private static void pick(Plan plan, Verdict verdict, GlobalStation station, SchedulePath path) {
        // Every field is overwritten, so a later, cheaper free station clears a waitFor set by an
        // earlier occupied one.
        plan.best = verdict.occupied() ? null : path;
        plan.waitFor = verdict.occupied() ? station : null;
        plan.berthed = verdict.berth() == null ? null : verdict.berth().parked();
        plan.noRoom = verdict.noRoom();
    }

    /** Judges whether a station is claimed or occupied, and whether this train can berth behind a parked one. */
    private static Verdict verdict(Plan plan, SableScheduleRuntime runtime, TrackGraph graph, GlobalStation station,
                                   @Nullable List<Couple<TrackNode>> route, int rel, List<String> rejected) {
        SableTrain train = runtime.train();
        // A train already on its way claims the station before any parked train is considered.
        SableTrain heading = SableScheduleRuntime.headingTo(station, train);
        if (heading != null) {
            /* Another train is already on its way there. */
            rejected.add(station.name + " is already claimed by train " + shortId(heading) + " on its way there");
            return Verdict.TAKEN;
        }
        SableTrain parked = StationOccupancy.parkedAt(station, train);
        if (parked == null) return Verdict.FREE;
        /* A berth is only measured in a maneuver with a known route. */
        StationBerth.Berth berth = plan.maneuver && route != null ? StationBerth.measure(graph, leadPoint(plan, train, rel), route, parked, consistLength(runtime)) : null;
        if (berth != null && berth.fits()) {
            LoconauticsConstants.LOGGER.info("[maneuver] {} berth at {} behind train {}, {} free, needs {}",
                shortId(train), station.name, shortId(parked), String.format("%.1f", berth.free()), String.format("%.1f", berth.need()));
            return new Verdict(false, berth, null);
        }
        if (berth != null) {
            /* No room behind the parked train: wait, and say why. */
            String why = station.name + " has no room for " + Math.round(berth.need()) + " blocks, "
                + Math.round(Math.min(berth.free(), 1e6)) + " free";
            LoconauticsConstants.LOGGER.info("[maneuver] {} {}, train {} is parked there", shortId(train), why, shortId(parked));
            rejected.add(why);
            return new Verdict(true, null, why);
        }
        // A parked train listed as one of this runtime's former trains does not block the station.
        if (runtime.former().contains(parked.id())) return Verdict.FREE;
        rejected.add(station.name + " already has train " + shortId(parked) + " parked");
        return Verdict.TAKEN;
    }

    /** The point a leg starts from: the tail nose when the leg backs, the cab nose otherwise. */
    private static TravellingPoint leadPoint(Plan plan, SableTrain train, int rel) {
        // The tail is used only for a backing leg, and only when its point is on an edge.
        // Otherwise the leg starts from the nose.
        TravellingPoint tail = rel < 0 ? ConsistNose.tail(train).point() : null;
        return tail != null && tail.edge != null ? tail : plan.nose;
    }

    private static String shortId(SableTrain train) {
        // The first eight characters of the UUID are enough to tell trains apart in the logs.
        return train.id().toString().substring(0, 8);
    }

    private static boolean anyPlateShorterThan(double trainLength) {
        for (Turntable turntable : TurntableRegistry.all())
            if (TurntableRegistry.spanOf(turntable.plateSubLevelId()) + 0.5 < trainLength) return true;
        return false;
    }

    /** Works out why no route to the station was found by retrying the search under looser rules. */
    private static Cause causeOf(SableScheduleRuntime runtime, TrackGraph graph, TravellingPoint nose, TrackNode a, TrackNode b,
                                 int sense, SchedulePathfinder.Routing routing, boolean noseAlong, String station) {
        // Each retry loosens the search further. The first one that finds a route names the cause,
        // from the nose rule through side, plate and behind, to not connected.
        double trainLength = routing.trainLength();
        if (noseAlong) {
            boolean anyEnd = SchedulePathfinder.findAhead(graph, nose, a, b, sense, false,
                routing.arriving(false, routing.rel()).tracing(null)) != null;
            LoconauticsConstants.LOGGER.info("[maneuver] {} why {} sense {}: a route exists when the nose may point either way {}",
                shortId(runtime.train()), station, sense, anyEnd);
            if (anyEnd) return new Cause(Why.NOSE_AGAINST, station, NOSE_AGAINST_TEXT);
        }
        if (SchedulePathfinder.findAhead(graph, nose, a, b, sense) != null)
            return new Cause(Why.WRONG_SIDE, station, " is only reachable entering from the wrong side, flip the station marker");
        // Routing through zero length checks whether the route exists once the train's length no
        // longer limits plate use.
        if (SchedulePathfinder.findAhead(graph, nose, a, b, sense, true, SchedulePathfinder.Routing.through(0)) != null)
            return new Cause(Why.PLATE, station, anyPlateShorterThan(trainLength)
                ? " is only reachable by turning on a turntable shorter than the train"
                : " is only reachable over a turntable this train cannot use in this direction right now");
        if (SchedulePathfinder.find(graph, nose, a, b, true) != null)
            return new Cause(Why.BEHIND, station, " is only reachable behind the locomotive, turn it around or drive it there by hand");
        return new Cause(Why.NOT_CONNECTED, station, " is not connected to this track");
    }

    /** One reason with the station's name and any numbers, translated when shown. */
    record Cause(Why kind, String station, String text, String need, String have) {
        /**
         * Causes without measurements pass empty need and have strings to the translation.
         */
        Cause(Why kind, String station, String text) { this(kind, station, text, "", ""); }
        Component component() {
            // The translation receives the station, need and have in that order.
            return LoconauticsLang.translate("train.status.maneuver_why." + kind.name().toLowerCase(Locale.ROOT),
                station, need, have).component();
        }
    }

    /**
     * The order here is the blame priority used by Plan.blame, with the first constant winning.
     * The lowercased name also forms the translation key in Cause.component, so reordering or
     * renaming a constant changes both.
     */
    enum Why { NOSE_AGAINST, END_ROOM, NO_ROOM, PLATE, BEHIND, WRONG_SIDE, NO_TURN, NOT_CONNECTED }

    /** Whether a station is taken, the berth behind a parked train when one fits, and why not when none does. */
    private record Verdict(boolean occupied, @Nullable StationBerth.Berth berth, @Nullable String noRoom) {
        static final Verdict FREE = new Verdict(false, null, null), TAKEN = new Verdict(true, null, null);
        /** Moves the stop to the berth when there is one; a local berth needs no route. */
        SchedulePath settle(SchedulePath path) {
            // A berth keeps the leg's direction and plate hop. A local berth drops the route
            // because it lies on the train's own edge.
            return berth == null ? path
                : new SchedulePath(berth.stop(), path.direction(), berth.local() ? ImmutableList.of() : path.route(), path.station(), path.hop());
        }
    }
}
