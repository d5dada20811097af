package com.rallarel.loconautics.common.turntable;

import com.rallarel.loconautics.common.sable.TrackHostFrames;
import com.rallarel.loconautics.foundation.debug.TurntableTrace;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Knows which sub-levels are turntable plates and reads each plate's geometry straight from the track.
 * <p>
 * A turntable is one straight on the plate: two rail ends on one host sub-level. The geometry is
 * rescanned periodically, and the registry answers Create's navigation about routes onto, across
 * and off the plate: {@link #refusal} says why a train may not use it, {@link #exits} lists the
 * ways off the plate and {@link #entries} the ways onto it from the world.
 */
public final class TurntableRegistry {

    /** How far a world rail end may sit off the plate head's radius and still be reachable. */
    private static final double REACH = 1.0;

    /** Minimum cosine between a world rail's direction and the radial line from the axis. */
    private static final double RADIAL_DOT = 0.9;

    /** How far a rail may sit off the plane of the ring it belongs to. */
    private static final double PLANE_TOLERANCE = 0.6;

    public static final double ALIGN_EPSILON = 0.75;

    /** Slack allowed between the plate span and the length of the train. */
    public static final double FIT_SLACK = 0.5;

    /** Ticks after which a plate's heat drops by one. */
    private static final int HEAT_COOLDOWN_TICKS = 600;

    /** How long a discovered geometry is believed before the rail is walked again. */
    private static final int RESCAN_TICKS = 100;

    /** How long a reservation lasts, in ticks. */
    private static final int RESERVE_TICKS = 400;

    private static final Map<UUID, Turntable> TURNTABLES = new ConcurrentHashMap<>();
    private static final Map<UUID, Geometry> GEOMETRY = new ConcurrentHashMap<>();

    /** which plate an exit-head belongs to, so exits() can map a reached node back to its turntable */
    private static final Map<TrackNodeLocation, UUID> PLATE_HEADS = new ConcurrentHashMap<>();
    /**
     * Holds the tick at which a train was last seen on each plate.
     */
    private static final Map<UUID, Integer> OCCUPIED = new ConcurrentHashMap<>();
    /**
     * Holds the tick of each plate's latest reservation.
     */
    private static final Map<UUID, Integer> RESERVED = new ConcurrentHashMap<>();
    private static final Map<UUID, Heat> HEAT = new ConcurrentHashMap<>();

    /**
     * A route a train may take through a turntable.
     */
    public record Exit(UUID plate , TrackNodeLocation entryHead , TrackNodeLocation movingHead ,
        TrackNodeLocation worldHead , double degrees, @Nullable TrackNodeLocation approachFrom) {
        /** Whether this exit puts the train ON the platform, from one of its world seams. */
        public boolean entry() {
            return this.approachFrom != null;
        }

        /** The node the train came from, only for {@link #entry} exits. */
        public @Nullable TrackNodeLocation approachFrom() {
            return this.approachFrom;
        }
    }

    /** sub-levels marked as turntable plates */
    private static final Set<UUID> PLATES = ConcurrentHashMap.newKeySet();

    /** server tick counter */
    private static int tick;


    /**
     * count is the number of trains served; stamp is the tick of the last count, and decay is
     * measured from it.
     */
    private record Heat(int count , int stamp) {
    }

    /**
     * stamp is the scan tick. heads holds exactly two locations or none, and candidates is keyed
     * by those heads.
     */
    private record Geometry(int stamp , List<TrackNodeLocation> heads ,
        Map<TrackNodeLocation , List<TrackNodeLocation>> candidates , double span) {
    }

    private TurntableRegistry() {
    }

    public static void register(Turntable turntable) {
        final UUID id = turntable.plateSubLevelId();
        if (id == null) return;
        final Turntable previous = TURNTABLES.put(id , turntable);
        // Re-registering the same instance is silent; only a replacement is logged.
        if (previous != turntable) {
            TurntableTrace.log("register plate " + id.toString().substring(0 , 8) + " "
                + turntable.getClass().getSimpleName() + " replaces "
                + (previous == null ? "nothing" : previous.getClass().getSimpleName()));
        }
    }

    /** Removes the ghost, but only if it is still the turntable registered for its plate. */
    public static void dropGhost(GhostTurntable ghost) {
        // The two-argument remove only drops the entry while it still maps to this ghost, so a
        // turntable registered since is kept.
        TURNTABLES.remove(ghost.plateSubLevelId(), ghost);
    }


    /** Marks a sub-level as a turntable plate. */
    public static void markPlate(@Nullable UUID plate) {
        if (plate != null) {
            PLATES.add(plate);
        }
    }

    /** Unmarks a turntable plate. */
    public static void forgetPlate(@Nullable UUID plate) {
        if (plate != null) {
            PLATES.remove(plate);
        }
    }

    public static boolean anyPlate() {
        return !PLATES.isEmpty();
    }

    public static boolean isPlate(@Nullable UUID subLevel) {
        return subLevel != null && PLATES.contains(subLevel);
    }


    /**
     * Heat and the plate mark survive this; only clear drops them.
     */
    public static void unregister(@Nullable UUID plate) {
        if (plate == null) {
            return;
        }
        if (TURNTABLES.containsKey(plate)) {
            TurntableTrace.log("unregister plate " + plate.toString().substring(0 , 8) + " via " + TurntableTrace.callers());
        }
        TURNTABLES.remove(plate);
        GEOMETRY.remove(plate);
        PLATE_HEADS.values().removeIf(plate::equals);
        OCCUPIED.remove(plate);
        RESERVED.remove(plate);
    }

    /** Once per server tick: ghosts, occupancy, and every {@link #MERGE_INTERVAL} ticks the network merge. */
    public static void serverTick(MinecraftServer server) {
        tick++;
        TurntableGhosts.serverTick(server);
        trackOccupancy();
        if ((tick % MERGE_INTERVAL) == 0) {
            mergeExitNetworks();
        }
    }

    /** Stamps the plates under every railed train as occupied this tick. */
    private static void trackOccupancy() {
        // With no turntables there is nothing to claim, so the train walk is skipped.
        if (TURNTABLES.isEmpty()) return;
        for (SableTrain train : SableTrainRegistry.all()) {
            SableTrain.Car car = train.car();
            // Derailed trains stamp no occupancy, though the anyTrainOn checks below still count
            // them.
            if (car != null && !train.isDerailed()) {
                claim(car.carriage());
                for (SableTrain.Bogey bogey : car.bogeys()) {
                    claim(bogey.rail());
                }
            }
        }
    }

    /**
     * A carriage touching several plates stamps each of them.
     */
    private static void claim(@Nullable RailCarriage carriage) {
        for (UUID plate : TURNTABLES.keySet()) {
            if (hosts(plate , carriage)) {
                OCCUPIED.put(plate , tick);
            }
        }
    }

    /** Whether any train stands on the plate. */
    public static boolean trainOnPlate(@Nullable UUID plate) {
        return plate != null && anyTrainOn(plate , null , false);
    }

    /** Whether one of {@code consist} stands on the plate. */
    public static boolean consistOnPlate(UUID plate , Set<UUID> consist) {
        return anyTrainOn(plate , consist , true);
    }

    /** Whether a train outside {@code consist} stands on the plate. */
    public static boolean otherTrainOnPlate(UUID plate , Set<UUID> consist) {
        return anyTrainOn(plate , consist , false);
    }

    /**
     * The one hosting walk, parametrised three ways: {@code null} is any train, a set with
     * {@code true} is exactly the set's own trains, a set with {@code false} is everyone outside.
     */
    private static boolean anyTrainOn(UUID plate , @Nullable Set<UUID> set , boolean inside) {
        for (SableTrain train : SableTrainRegistry.all()) {
            SableTrain.Car car = train.car();
            // With no set nothing is skipped. Otherwise a train is skipped when its membership
            // differs from inside.
            if (car == null || (set != null && set.contains(train.id()) != inside)) continue;
            if (hosts(plate , car.carriage())) return true;
            for (SableTrain.Bogey bogey : car.bogeys()) {
                if (hosts(plate , bogey.rail())) return true;
            }
        }
        return false;
    }

    /** Counts one more served train for the plate. */
    public static void noteServed(@Nullable UUID plate) {
        // heatOf already folds in the decay, and the new stamp restarts the clock. For example,
        // count 3 stamped at tick 1000 and served again at 2300 becomes 3 - 1300 / 600 + 1 = 2,
        // and the 100 leftover ticks are lost.
        if (plate != null) HEAT.put(plate , new Heat(heatOf(plate) + 1 , tick));
    }

    /** The served count of a plate, dropping by one every {@link #HEAT_COOLDOWN_TICKS} ticks. */
    public static int heatOf(@Nullable UUID plate) {
        Heat heat = plate == null ? null : HEAT.get(plate);
        // For example, a count of 3 stamped at tick 1000 reads 3 until tick 1599, 2 from 1600 and
        // 0 from 2800. It never goes below 0.
        return heat == null ? 0 : Math.max(0 , heat.count() - (tick - heat.stamp()) / HEAT_COOLDOWN_TICKS);
    }

    /** Does the carriage stand on the platform rail? */
    private static boolean hosts(UUID plate , @Nullable RailCarriage carriage) {
        // One end on the plate is enough, so a carriage on the seam edge between plate and world
        // already counts as on the plate.
        return carriage != null && (touches(plate , carriage.leading()) || touches(plate , carriage.trailing()));
    }

    /** Whether the point's edge has an end on the plate. */
    private static boolean touches(UUID plate , @Nullable TravellingPoint point) {
        TrackEdge edge = point == null ? null : point.edge;
        return edge != null && edge.node1 != null && edge.node2 != null
            && (hostedBy(plate , edge.node1.getLocation()) || hostedBy(plate , edge.node2.getLocation()));
    }

    /** Whether every car of the consist stands wholly on the plate. */
    public static boolean wholeTrainOn(UUID plate , SableTrain train) {
        SableTrain.Car car = train.car();
        if (car == null || car.subLevelId() == null || train.level() == null) return false;
        for (UUID member : TrainConsist.connectedSubLevels(train.level() , car.subLevelId())) {
            SableTrain other = SableTrainRegistry.bySubLevel(member);
            // Members without a registered train are skipped and do not count against the consist.
            if (other != null && !wholeCarOn(plate , other.car())) return false;
        }
        return wholeCarOn(plate , car);
    }

    private static boolean wholeCarOn(UUID plate , @Nullable SableTrain.Car car) {
        if (car == null) return false;
        // A car without bogeys is judged by its carriage alone.
        if (car.bogeys().isEmpty()) return whollyOn(plate , car.carriage());
        for (SableTrain.Bogey bogey : car.bogeys()) if (!whollyOn(plate , bogey.rail())) return false;
        return true;
    }

    private static boolean whollyOn(UUID plate , @Nullable RailCarriage rail) {
        return rail != null && wholly(plate , rail.leading()) && wholly(plate , rail.trailing());
    }

    private static boolean wholly(UUID plate , @Nullable TravellingPoint point) {
        TrackEdge edge = point == null ? null : point.edge;
        // Both nodes of the edge must be on the plate, which is stricter than touches: a point on
        // a seam edge is not wholly on.
        return edge != null && edge.node1 != null && edge.node2 != null
            && hostedBy(plate , edge.node1.getLocation()) && hostedBy(plate , edge.node2.getLocation());
    }

    public static boolean occupied(@Nullable UUID plate) {
        Integer last = plate == null ? null : OCCUPIED.get(plate);
        // A stamp keeps the plate occupied for 60 ticks, inclusive. Stamped at tick 1000, it reads
        // occupied through 1060.
        return last != null && tick - last <= 60;
    }

    // ───────── reservation ─────────

    /** Reserves the plate for {@link #RESERVE_TICKS} ticks. */
    public static void reserve(@Nullable UUID plate) {
        if (plate != null) {
            RESERVED.put(plate , tick);
        }
    }

    public static boolean reserved(@Nullable UUID plate) {
        Integer last = plate == null ? null : RESERVED.get(plate);
        // Reserved at tick 1000, the plate stays reserved through tick 1400, inclusive.
        return last != null && tick - last <= RESERVE_TICKS;
    }

    public static void clear() {
        TURNTABLES.clear();
        GEOMETRY.clear();
        PLATE_HEADS.clear();
        OCCUPIED.clear();
        RESERVED.clear();
        HEAT.clear();
        PLATES.clear();
        // The host frames share this lifetime.
        TrackHostFrames.clear();
    }


    public static @Nullable Turntable byPlate(@Nullable UUID plate) {
        return plate == null ? null : TURNTABLES.get(plate);
    }

    public static java.util.List<Turntable> all() {
        // A copy, so callers can iterate while turntables register and unregister.
        return new java.util.ArrayList<>(TURNTABLES.values());
    }


    public static boolean anyRegistered() {
        return !TURNTABLES.isEmpty();
    }

    /** Ticks between network merges. */
    private static final int MERGE_INTERVAL = 20;

    /** Longest plate route, in edges, before the walk gives up. */
    private static final int MAX_PLATE_EDGES = 16;

    /** Merges each schedule-driven plate's graph with the graphs of the world heads it can reach. */
    private static void mergeExitNetworks() {
        for (Turntable turntable : TURNTABLES.values()) {
            if (!turntable.turntableScheduleDriven()) continue;
            Geometry geometry = geometryOf(turntable);
            if (geometry == null) continue;
            // geometryOf only returns a geometry with two heads, so index 0 exists.
            TrackGraph plateGraph = graphHolding(geometry.heads().get(0));
            if (plateGraph == null) continue;
            for (List<TrackNodeLocation> reachable : geometry.candidates().values()) {
                for (TrackNodeLocation target : reachable) {
                    TrackGraph other = graphHolding(target);
                    if (other != null && other != plateGraph) {
                        // Keep the merged graph, so later targets are compared with it and one
                        // already merged in is not merged again.
                        plateGraph = RailSeams.mergeGraphs(plateGraph , other);
                    }
                }
            }
        }

    }

    /**
     * Why a train of {@code trainLength} cannot use the plate at {@code plateNode}, or {@code null}
     * if it can or the node is no plate head.
     */
    public static @Nullable String refusal(@Nullable TrackNode plateNode , double trainLength) {
        // A node that is no plate head also gives null, which means no objection.
        UUID plate = plateNode == null ? null : PLATE_HEADS.get(plateNode.getLocation());
        if (plate == null) return null;
        Turntable turntable = byPlate(plate);
        if (turntable == null) {
            return "the plate has no registered turntable";
        }
        if (!turntable.turntableScheduleDriven()) {
            return "the turntable is not schedule driven";
        }
        if (!turntable.turntablePowered()) {
            return "the turntable has no power";
        }
        Geometry geometry = geometryOf(turntable);
        if (geometry == null) {
            return "the plate does not have exactly two heads";
        }
        // The slack lets a slightly longer train pass. With a span of 12.0, a 12.4 train fits and
        // a 12.6 one is refused.
        if (geometry.span() + FIT_SLACK < trainLength) {
            return "the plate span " + String.format("%.1f" , geometry.span())
                + " is shorter than the train " + String.format("%.1f" , trainLength);
        }
        return null;
    }

    /**
     * Routes off the plate for a train that reached {@code plateNode}. With {@code reversible},
     * also routes turning the entry head, including back to where the train came from.
     */
    public static java.util.List<Exit> exits(TrackGraph graph , TrackNode plateNode , @Nullable TrackNode cameFrom , double trainLength , boolean reversible) {
        if (graph == null || plateNode == null) {
            return java.util.List.of();
        }
        TrackNodeLocation reached = plateNode.getLocation();
        UUID plate = PLATE_HEADS.get(reached);
        Turntable turntable = byPlate(plate);
        if (turntable == null || !turntable.turntableScheduleDriven() || !turntable.turntablePowered()) {
            return java.util.List.of();
        }
        Geometry geometry = geometryOf(turntable);
        if (geometry == null || geometry.span() + FIT_SLACK < trainLength) {
            return java.util.List.of();
        }
        // A train coming from the plate itself is at its front already; otherwise the front is the far head.
        boolean alreadyOn = cameFrom != null && hostedBy(plate , cameFrom.getLocation());
        // Only a plate head maps to a plate here, so opposite sees one of the two heads.
        TrackNodeLocation front = alreadyOn ? reached : opposite(geometry , reached);
        // With two heads this is the head opposite the front: the reached node when arriving from
        // the world, or the other head when already on the plate.
        TrackNodeLocation entryHead = front == null ? null : opposite(geometry , front);
        if (front == null) return java.util.List.of();
        java.util.List<Exit> exits = new java.util.ArrayList<>();
        addExits(exits , graph , turntable , plate , entryHead , front , null);
        if (reversible) {
            // The turn-back route swings the entry head, and passes cameFrom so that seam is
            // listed even while it is still open.
            addExits(exits , graph , turntable , plate , entryHead , entryHead , cameFrom == null ? null : cameFrom.getLocation());
        }
        return exits;
    }

    private static void addExits(java.util.List<Exit> exits , TrackGraph graph , Turntable turntable , UUID plate , TrackNodeLocation entryHead , TrackNodeLocation moving , @Nullable TrackNodeLocation turnBack) {
        Geometry geometry = geometryOf(turntable);
        java.util.List<TrackNodeLocation> candidates = geometry == null ? null : geometry.candidates().get(moving);
        Vec3 axis = turntable.turntableAxisWorld();
        Vec3 normal = turntable.turntableAxisNormal();
        Vec3 from = RailSeams.worldPosOf(moving);
        if (candidates == null || axis == null || normal == null || from == null) return;
        for (TrackNodeLocation target : candidates) {
            // Targets not in this graph are skipped.
            Vec3 to = graph.locateNode(target) == null ? null : RailSeams.worldPosOf(target);
            if (to == null) continue;
            // Only the size of the turn is kept here. alignmentError gives the signed angle.
            double degrees = Math.abs(rightHandedAngleDegrees(normal , from.subtract(axis) , to.subtract(axis)));

            // seams already open need no turn, except the one the train would turn back through
            if (target.equals(turnBack) || !exitOpen(graph, moving, target)) {
                exits.add(new Exit(plate , entryHead , moving , target , degrees , null));
            }
        }
    }

    /** Routes onto a plate from the world node {@code worldNode} a train reached from {@code cameFrom}. */
    public static java.util.List<Exit> entries(TrackGraph graph , TrackNode worldNode , @Nullable TrackNode cameFrom , double trainLength) {
        // An entry is told apart from an exit only by a non-null approachFrom, so there must be a
        // node it came from.
        if (graph == null || worldNode == null || cameFrom == null) {
            return java.util.List.of();
        }
        TrackNodeLocation reached = worldNode.getLocation();
        // Entries start only from world nodes. A reached plate head is handled by exits.
        if (PLATE_HEADS.containsKey(reached)) return java.util.List.of();
        java.util.List<Exit> entries = new java.util.ArrayList<>();
        for (Turntable turntable : TURNTABLES.values()) {
            if (!turntable.turntableScheduleDriven() || !turntable.turntablePowered()) continue;
            Geometry geometry = geometryOf(turntable);
            Vec3 axis = turntable.turntableAxisWorld();
            Vec3 normal = turntable.turntableAxisNormal();
            Vec3 to = RailSeams.worldPosOf(reached);
            if (geometry == null || geometry.span() + FIT_SLACK < trainLength || axis == null || normal == null || to == null) continue;
            for (TrackNodeLocation head : geometry.heads()) {
                java.util.List<TrackNodeLocation> reachable = geometry.candidates().get(head);
                Vec3 from = RailSeams.worldPosOf(head);
                // The world node must be one this head can turn to, and the head must be in this
                // graph.
                if (reachable == null || !reachable.contains(reached) || from == null || graph.locateNode(head) == null) continue;
                if (exitOpen(graph, head, reached)) continue;  // already open: Create routes it itself

                double degrees = Math.abs(rightHandedAngleDegrees(normal , from.subtract(axis) , to.subtract(axis)));
                // The head the train crosses onto is the same head that swings to meet the world
                // node.
                entries.add(new Exit(turntable.plateSubLevelId() , head , head , reached , degrees , cameFrom.getLocation()));
            }
        }
        return entries;
    }

    /**
     * The platform's own rail from {@code arrivedAt} to the opposite head, or {@code null} if it
     * cannot be walked within {@link #MAX_PLATE_EDGES} edges.
     */
    public static @Nullable java.util.List<Couple<TrackNode>> plateRouteFrom(TrackGraph graph , UUID plate , TrackNodeLocation arrivedAt) {
        Turntable table = byPlate(plate);
        Geometry geometry = geometryOf(table);
        TrackNodeLocation other = geometry == null ? null : opposite(geometry , arrivedAt);
        TrackNode node = other == null ? null : graph.locateNode(arrivedAt);
        TrackNode goal = other == null ? null : graph.locateNode(other);
        if (node == null || goal == null) {
            return null;
        }
        java.util.List<Couple<TrackNode>> route = new java.util.ArrayList<>();
        while (node != goal) {
            // The first node of the last edge is the node just left, so the walk never steps
            // straight back along the edge it came over.
            TrackNode previous = route.isEmpty() ? null : route.get(route.size() - 1).getFirst();
            TrackNode next = nextOnPlate(graph , plate , node , previous);
            // At most MAX_PLATE_EDGES edges are walked. Where the plate rail branches, the first
            // hosted connection is taken.
            if (next == null || route.size() >= MAX_PLATE_EDGES) return null;
            route.add(Couple.create(node , next));
            node = next;
        }
        return route;
    }

    /** The next node on the plate after {@code node}, not going back to {@code previous}. */
    private static @Nullable TrackNode nextOnPlate(TrackGraph graph , UUID plate , TrackNode node , @Nullable TrackNode previous) {
        for (TrackNode candidate : graph.getConnectionsFrom(node).keySet()) {
            if (candidate != previous && hostedBy(plate , candidate.getLocation())) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean hostedBy(UUID plate , TrackNodeLocation location) {
        return plate.equals(RailSeams.hostIdOf(location));
    }

    /** The point halfway along the plate route, or {@code null} if an edge is missing. */
    public static @Nullable TrackGraphLocation centerOf(TrackGraph graph , java.util.List<Couple<TrackNode>> plateRoute) {
        // This first pass checks every edge exists, so the second pass can look them up without a
        // null check. An empty route gives null.
        double total = 0;
        for (Couple<TrackNode> edge : plateRoute) {
            TrackEdge connection = graph.getConnection(edge);
            if (connection == null) return null;
            total += connection.getLength();
        }
        double half = total * 0.5;
        double walked = 0;
        for (Couple<TrackNode> edge : plateRoute) {
            double length = graph.getConnection(edge).getLength();
            if (walked + length >= half) {
                TrackGraphLocation location = new TrackGraphLocation();
                location.graph = graph;
                location.edge = Couple.create(edge.getFirst().getLocation() , edge.getSecond().getLocation());
                // This is measured from the edge's first node. For edges of length 4, 6 and 2 the
                // half is 6, which lands 2 into the second edge.
                location.position = half - walked;
                return location;
            }
            walked += length;
        }
        return null;
    }

    /** Cuts the seams at both heads of the plate. */
    public static void unweldPlateSeams(@Nullable UUID plate) {
        Geometry geometry = geometryOf(byPlate(plate));
        if (geometry == null) {
            return;
        }
        for (TrackNodeLocation head : geometry.heads()) {
            RailSeams.unweldSeamsAt(head);
        }
    }

    /** Distance between the plate's two heads, or 0 without a valid geometry. */
    public static double spanOf(UUID plate) {
        Geometry geometry = geometryOf(byPlate(plate));
        return geometry == null ? 0 : geometry.span();
    }

    /** Signed angle about the axis from the moving head to the target, or 0 when a position is unknown. */
    public static double alignmentError(Turntable turntable , TrackNodeLocation movingHead , TrackNodeLocation target) {
        Vec3 axis = turntable.turntableAxisWorld();
        Vec3 normal = turntable.turntableAxisNormal();
        Vec3 from = RailSeams.worldPosOf(movingHead);
        Vec3 to = RailSeams.worldPosOf(target);
        if (axis == null || normal == null || from == null || to == null) return 0;
        return rightHandedAngleDegrees(normal , from.subtract(axis) , to.subtract(axis));
    }

    /**
     * The signed angle turned from {@code a} to {@code b} about {@code normal}, in degrees;
     * 0 when either vector lies along the normal.
     */
    public static double rightHandedAngleDegrees(Vec3 normal , Vec3 a , Vec3 b) {
        // Each vector is projected into the plane of rotation, which needs a unit normal.
        Vec3 flatA = a.subtract(normal.scale(a.dot(normal)));
        Vec3 flatB = b.subtract(normal.scale(b.dot(normal)));
        // A squared length below 1.0e-6 means less than 0.001 blocks off the axis, where no
        // direction exists.
        if (flatA.lengthSqr() < 1.0e-6 || flatB.lengthSqr() < 1.0e-6) return 0;
        flatA = flatA.normalize();
        flatB = flatB.normalize();
        double cos = Mth.clamp(flatA.dot(flatB) , -1.0 , 1.0);
        // Positive is counter-clockwise seen from the tip of the normal. With normal (0,1,0),
        // going from (1,0,0) to (0,0,-1) gives +90.
        double sin = flatA.cross(flatB).dot(normal);
        // atan2 keeps the result within -180 to 180 degrees.
        return Math.toDegrees(Math.atan2(sin , cos));
    }

    /** Welds the seam when aligned; a refusal is logged at most every 20 ticks per head. */
    public static boolean weldAligned(Turntable turntable , TrackNodeLocation movingHead , TrackNodeLocation target) {
        boolean aligned = RailSeams.aligned(movingHead , target);
        boolean welded = aligned && RailSeams.weldNow(movingHead , target);
        // The throttle key includes the head, so each moving head logs on its own schedule.
        if (!welded && TurntableTrace.due("weld" + movingHead , tick , 20)) {
            Vec3 a = RailSeams.worldPosOf(movingHead);
            Vec3 b = RailSeams.worldPosOf(target);
            TurntableTrace.log("weld refused aligned=" + aligned + " gap=" + (a != null && b != null ? String.format("%.3f" , a.distanceTo(b)) : "none") + " moving=" + a + " target=" + b);
        }
        return welded;
    }

    /** Whether the two heads are connected in the graph and aligned. */
    public static boolean exitOpen(TrackGraph graph , TrackNodeLocation movingHead , TrackNodeLocation target) {
        TrackNode a = graph == null ? null : graph.locateNode(movingHead);
        TrackNode b = graph == null ? null : graph.locateNode(target);
        // A connection alone is not enough; the two ends must also line up.
        return a != null && b != null && graph.getConnection(Couple.create(a , b)) != null && RailSeams.aligned(movingHead , target);
    }

    /** The track graph holding a node at {@code location}, if any. */
    public static @Nullable TrackGraph graphHolding(@Nullable TrackNodeLocation location) {
        // Railways can be absent, for example before the server has started, and that gives null.
        java.util.Map<java.util.UUID , TrackGraph> networks = com.simibubi.create.Create.RAILWAYS == null ? null : com.simibubi.create.Create.RAILWAYS.trackNetworks;
        if (location == null || networks == null) {
            return null;
        }
        // Iterate over a copy, since graphs can be merged and removed while this runs. The first
        // graph holding the node wins.
        for (TrackGraph graph : new java.util.ArrayList<>(networks.values())) {
            if (graph.locateNode(location) != null) return graph;
        }
        return null;
    }

    private static @Nullable TrackNodeLocation opposite(Geometry geometry , TrackNodeLocation head) {
        // With two distinct heads this is the other head. A location that is no head gets the
        // first head.
        for (TrackNodeLocation other : geometry.heads()) if (!other.equals(head)) return other;
        return null;
    }

    private static @Nullable Geometry geometryOf(@Nullable Turntable turntable) {
        UUID plate = turntable == null ? null : turntable.plateSubLevelId();
        if (plate == null) return null;
        Geometry cached = GEOMETRY.get(plate);
        if (cached == null || tick - cached.stamp() >= RESCAN_TICKS) {
            cached = scan(turntable);
            Geometry before = GEOMETRY.put(plate , cached);
            // Log the first scan and whenever the head count changes, not every rescan.
            if (before == null || before.heads().size() != cached.heads().size()) {
                TurntableTrace.log("plate " + plate.toString().substring(0 , 8) + " scan heads "
                    + (before == null ? "first" : before.heads().size()) + " to " + cached.heads().size()
                    + " span " + String.format("%.2f" , cached.span())
                    + " axis " + turntable.turntableAxisWorld() + " impl " + turntable.getClass().getSimpleName());
            }
            // scan only returns heads for a complete plate, so an incomplete one maps no heads
            PLATE_HEADS.values().removeIf(plate::equals);
            for (TrackNodeLocation head : cached.heads()) {
                PLATE_HEADS.put(head , plate);
            }
        }
        // Failed scans are cached as well, so a plate without exactly two heads reads as no
        // geometry until RESCAN_TICKS pass and it is scanned again.
        return cached.heads().size() == 2 ? cached : null;
    }

    /** Finds the plate's two rail heads and, for each, the world rail ends it can turn to. */
    private static Geometry scan(Turntable turntable) {
        UUID plate = turntable.plateSubLevelId();
        Vec3 axis = turntable.turntableAxisWorld();
        Vec3 normal = turntable.turntableAxisNormal();
        java.util.Map<UUID , TrackGraph> networks = com.simibubi.create.Create.RAILWAYS == null ? null : com.simibubi.create.Create.RAILWAYS.trackNetworks;
        // Without networks or an axis, an empty geometry is cached and only retried after
        // RESCAN_TICKS.
        if (networks == null || axis == null || normal == null) return new Geometry(tick , java.util.List.of() , java.util.Map.of() , 0);
        java.util.List<TrackNodeLocation> heads = new java.util.ArrayList<>(2);
        java.util.List<RailSeams.Railhead> worldHeads = new java.util.ArrayList<>();
        for (TrackGraph graph : new java.util.ArrayList<>(networks.values())) {
            for (TrackNodeLocation location : new java.util.ArrayList<>(graph.getNodes())) {
                RailSeams.Railhead head = RailSeams.railheadOf(graph , graph.locateNode(location));
                if (head == null) continue;
                UUID host = RailSeams.hostIdOf(location);
                // A node with no host is world track: a candidate exit.
                if (host == null) {
                    worldHeads.add(head);          // world track end: a candidate exit
                } else if (plate.equals(host)) {
                    heads.add(location);           // a plate end
                }
            }
        }

        // Exactly two plate ends make a plate. Any other count yields no heads.
        if (heads.size() != 2) return new Geometry(tick , java.util.List.of() , java.util.Map.of() , 0);
        Vec3 endA = RailSeams.worldPosOf(heads.get(0));
        Vec3 endB = RailSeams.worldPosOf(heads.get(1));
        if (endA == null || endB == null) return new Geometry(tick , java.util.List.of() , java.util.Map.of() , 0);
        java.util.Map<TrackNodeLocation , java.util.List<TrackNodeLocation>> candidates = new java.util.concurrent.ConcurrentHashMap<>();
        for (TrackNodeLocation head : heads) {
            // Non-null here, since both head positions were checked just above.
            Vec3 fromAxis = RailSeams.worldPosOf(head).subtract(axis);
            // Radius and height are measured in the axis frame, so they hold however the plate
            // turns.
            double radius = flatLength(normal , fromAxis);
            double height = fromAxis.dot(normal);
            java.util.List<TrackNodeLocation> reachable = new java.util.ArrayList<>();
            for (RailSeams.Railhead world : worldHeads) {
                if (reaches(axis, normal, radius, height, world)) reachable.add(world.node().getLocation());
            }
            candidates.put(head , java.util.Collections.unmodifiableList(reachable));
        }
        // The span is the straight distance between the two ends, not the length along the track.
        return new Geometry(tick , java.util.List.copyOf(heads) , candidates, endA.distanceTo(endB));
    }

    /** Whether a world rail end lies on the head's ring, in its plane, pointing along the radius. */
    private static boolean reaches(Vec3 axis , Vec3 normal , double radius , double height , RailSeams.Railhead world) {
        Vec3 toWorld = world.world().subtract(axis);
        // The world end must lie within PLANE_TOLERANCE of the head's height along the axis.
        if (Math.abs(toWorld.dot(normal) - height) > PLANE_TOLERANCE) return false;
        // It must also lie within REACH of the head's ring radius.
        if (Math.abs(flatLength(normal , toWorld) - radius) > REACH) return false;
        Vec3 radial = toWorld.subtract(normal.scale(toWorld.dot(normal)));
        // A world end on the axis itself has no radial direction and is refused.
        if (radial.lengthSqr() < 1.0e-6) return false;
        // With a unit alongRail, a cosine of at least 0.9 means the rail points within about 26
        // degrees of straight away from the axis.
        return world.alongRail().dot(radial.normalize()) >= RADIAL_DOT;
    }

    /**
     * This is the distance from the axis measured in the plane of rotation.
     */
    private static double flatLength(Vec3 normal , Vec3 v) {
        return v.subtract(normal.scale(v.dot(normal))).length();
    }
}
