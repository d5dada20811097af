/*
 * Builds the tables that Lua scripts get back about the rail network: live trains, signal
 * boundaries and their sides, signal blocks, junction nodes, track geometry inside a box, and
 * turntables. fleet() picks the trains that count and maps each of their cars to its train;
 * trains() and blocks() use that map to turn car ids into train ids. Every track, node and signal
 * position goes through place(), which moves a point that lies inside a sub-level out to where it
 * sits in the world. Region tables read from the Lua arguments filter signals, junctions and
 * turntables when given, and are required for track. findSignal and requireJunctionTo look things
 * up across every graph in the same way.
 */
package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.common.railway.PointOverrides;
import com.rallarel.loconautics.common.railway.SignalOverrides;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.turntable.GhostTurntable;
import com.rallarel.loconautics.common.turntable.Turntable;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleValidity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.signal.TrainSignalAccessor;
import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import com.simibubi.create.content.trains.station.GlobalStation;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Glob;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Vector3d;

/**
 * Read-side queries for the train network used by the CC: Tweaked integration.
 * The tables handed out are freshly built on every call.
 *
 * <p>Positions of track and signal blocks are world coordinates | a block riding
 * a sub-level is projected out of it and reported where it sits in the world.
 */
public final class CcNetwork {

    /** Node cap for {@link #track}. */
    static final int TRACK_NODE_LIMIT = 2_000;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private CcNetwork() {}

    /**
     * The live trains and which train each car belongs to.
     *
     * @param ownerOfCar each live car id to the train that drives it
     */
    public record Fleet(List<SableTrain> trains, Map<UUID, UUID> ownerOfCar) {}

    /**
     * A point after projection: the dimension id as text, its world coordinates, and whether it
     * was found inside a sub-level.
     */
    private record Placed(String dimension, Vec3 world, boolean sub) {}

    /**
     * An axis-aligned box from a Lua region table; a null dimension matches every dimension, and
     * bounds left out of the table are infinite.
     */
    private record Region(String dimension, boolean subOnly,
                          double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) {

        /**
         * Both ends are inclusive, so with minX=0 and maxX=10 a point at x=10 is inside. subOnly
         * is not checked here; only track() applies it, on its own.
         */
        boolean contains(String dim, Vec3 p) {
            return (dimension == null || dimension.equals(dim))
                && p.x >= minX && p.x <= maxX
                && p.y >= minY && p.y <= maxY
                && p.z >= minZ && p.z <= maxZ;
        }
    }

    /**
     * Returns null when no server is running or the dimension has no loaded level.
     */
    private static ServerLevel levelOf(ResourceKey<Level> dimension) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(dimension);
    }

    /**
     * Moves a spot out of its sub-level when it rides one, so it is reported where
     * it sits in the world. Without a loaded level the spot is kept as given.
     */
    private static Placed place(ResourceKey<Level> dimension, Vec3 point) {
        ServerLevel level = levelOf(dimension);
        String name = dimension.location().toString();
        if (level == null) return new Placed(name, point, false);

        // Membership is tested at the block holding the point, which is found by flooring each
        // coordinate, so (3.5, 64.5, -2.5) is tested at block (3, 64, -3).
        boolean sub = Sable.HELPER.getContaining(level, BlockPos.containing(point)) != null;

        // Only a point found inside a sub-level is projected; any other point keeps its
        // coordinates.
        return new Placed(name, sub ? Sable.HELPER.projectOutOfSubLevel(level, point) : point, sub);
    }

    /** Fills dimension + world x/y/z + sublevel into entry, projecting a spot out of its sub-level. */
    static void addPosition(Map<String, Object> entry, ResourceKey<Level> dimension, BlockPos pos) {
        // A null dimension or position leaves the entry unchanged, with no position keys at all.
        if (dimension == null || pos == null) return;

        // The block centre is used, so block (10, 64, -3) is placed from (10.5, 64.5, -2.5) before
        // any projection.
        Placed placed = place(dimension, Vec3.atCenterOf(pos));

        entry.put("dimension", placed.dimension());
        entry.put("x", placed.world().x);
        entry.put("y", placed.world().y);
        entry.put("z", placed.world().z);
        entry.put("sublevel", placed.sub());
    }

    /**
     * Places a track node by its own dimension and location.
     */
    private static Placed place(TrackNodeLocation location) {
        return place(location.getDimension(), location.getLocation());
    }

    /**
     * Every registered train whose car resolves to a sub-level with a valid
     * bearing axle | a train already counted as a car of another is skipped.
     */
    public static Fleet fleet() {
        List<SableTrain> trains = new ArrayList<>();
        Map<UUID, UUID> owner = new HashMap<>();

        // A train is skipped if an earlier train's consist already listed it. Trains are taken in
        // id order, so the same one stands for a consist whatever order the registry yields them.
        List<SableTrain> registered = new ArrayList<>(SableTrainRegistry.all());
        registered.sort(Comparator.comparing(SableTrain::id));
        for (SableTrain train : registered) {
            // A train with no car has no sub-level to resolve, so it is left out.
            if (train.car() == null) continue;

            // An id already in the owner map was listed as a car by a train with a lower id, so it
            // is counted under that train and not again on its own.
            if (owner.containsKey(train.id())) continue;

            // The car's sub-level must still resolve in the train's level; if it does not, the
            // train is not live and is dropped.
            ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());

            if (sub == null) continue;

            // Only trains whose sub-level has a valid bearing axle are reported.
            if (BearingAxleValidity.resolve(sub) == null) continue;

            trains.add(train);

            // Every car of the kept train's consist is mapped to it, so a later train whose id is
            // among those cars is skipped by the check above.
            for (UUID car : TrainSignals.consistOf(train)) {
                owner.put(car, train.id());
            }
        }

        return new Fleet(trains, owner);
    }

    /** The trains the given cars belong to. */
    private static Set<UUID> trainsOf(Set<UUID> cars, Map<UUID, UUID> owner) {
        // Cars with no owner in the map are dropped, and several cars of one train give a single
        // train id.
        Set<UUID> out = new HashSet<>();

        for (UUID car : cars) {
            UUID train = owner.get(car);

            if (train != null) out.add(train);
        }

        return out;
    }

    /**
     * The order follows the set's iteration order, so callers should not rely on list order.
     */
    private static List<String> strings(Set<UUID> ids) {
        List<String> out = new ArrayList<>();

        for (UUID id : ids) out.add(id.toString());

        return out;
    }

    /** Live trains whose name matches the wildcard. */
    public static List<Map<String, Object>> trains(String filter) {
        // The wildcard is turned into a regex, and String.matches below needs the whole name to
        // match, not just part of it.
        String regex = Glob.toRegexPattern(filter, "");

        // The fleet is rebuilt on each call, so only trains that pass its checks right now are
        // listed.
        Fleet fleet = fleet();

        List<Map<String, Object>> out = new ArrayList<>();

        for (SableTrain train : fleet.trains()) {
            String name = SableTrainSpawner.trainName(train.level(), train);

            if (!name.matches(regex)) continue;

            Map<String, Object> entry = new LinkedHashMap<>();

            entry.put("id", train.id().toString());
            entry.put("name", name);

            entry.put("dimension", train.level().dimension().location().toString());

            // Position comes from the car's sub-level; when it no longer resolves, x, y and z are
            // left out of the entry.
            ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());

            if (sub != null) {
                Vector3d pos = SubLevelData.position(sub);

                entry.put("x", pos.x);
                entry.put("y", pos.y);
                entry.put("z", pos.z);
            }

            entry.put("speed", train.speed());

            entry.put("derailed", train.isDerailed());
            // The enum constant name is sent in lower case.
            entry.put("stationState", train.stationState().name().toLowerCase());

            // A station the train is at takes precedence over its current station.
            GlobalStation here = train.atStation() != null ? train.atStation() : train.currentStation();

            if (here != null) entry.put("station", here.name);

            SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());

            GlobalStation target = runtime == null ? null : runtime.targetStation();

            if (target != null) entry.put("target", target.name);

            if (runtime != null) {
                // A negative distance left to the target is not reported.
                double remaining = runtime.remainingToTarget();

                if (remaining >= 0) entry.put("remaining", remaining);

                // Reported 1-based; the runtime indexes from 0.
                entry.put("scheduleEntry", runtime.currentEntry + 1);
                // A runtime with no schedule reports a size of 0.
                entry.put("scheduleSize", runtime.schedule == null ? 0 : runtime.schedule.entries.size());

                entry.put("paused", runtime.paused);

                String reason = runtime.heldReason();

                // heldReason is only present when the runtime gives one.
                if (reason != null) entry.put("heldReason", reason);
            }

            entry.put("heldAtRed", TrainSignals.isHeld(train.id()));

            // Counts the carriages found from the car's sub-level in the train's level.
            entry.put("carriages", ConsistAccess.carriages(train.level(), train.car().subLevelId()).size());

            entry.put("length", TrainLength.consistLength(train.level(), train.car().subLevelId()));
            entry.put("width", TrainLength.consistWidth(train.level(), train.car().subLevelId()));
            entry.put("height", TrainLength.consistHeight(train.level(), train.car().subLevelId()));

            entry.put("dwellTicks", train.dwellTicks());

            // Union of the signal groups of every car, so a consist spanning a boundary lists the
            // blocks on both sides, each once.
            Set<UUID> blocks = new HashSet<>();

            for (UUID car : TrainSignals.consistOf(train)) {
                blocks.addAll(TrainSignals.groupsOf(car));
            }

            entry.put("blocks", strings(blocks));

            out.add(entry);
        }

        return out;
    }

    /**
     * Every signal boundary with at least one signal block, optionally only those
     * in a region.
     */
    public static List<Map<String, Object>> signals(IArguments args) throws LuaException {
        // The region is the first argument and may be left out, in which case every signal is
        // listed.
        Region region = region(args, 0, false);

        List<Map<String, Object>> out = new ArrayList<>();

        for (TrackGraph graph : graphs()) {
            for (SignalBoundary signal : graph.getPoints(EdgePointType.SIGNAL)) {
                // Boundaries with no signal block on either side come back null and are skipped.
                Map<String, Object> entry = signalEntry(signal);

                if (entry == null) continue;

                // signalEntry always stores x, y and z as boxed doubles, so these casts hold. Only
                // dimension and box are tested; subOnly plays no part here.
                if (region != null && !region.contains((String) entry.get("dimension"),
                    new Vec3((double) entry.get("x"), (double) entry.get("y"), (double) entry.get("z")))) continue;

                out.add(entry);
            }
        }

        return out;
    }

    /**
     * Returns null when neither side carries a signal block; otherwise the sides list holds one or
     * two entries.
     */
    private static Map<String, Object> signalEntry(SignalBoundary signal) {
        List<Map<String, Object>> sides = new ArrayList<>();

        BlockPos first = null;

        // The primary side is tried first, so when both sides carry a block the position comes
        // from the primary side.
        for (boolean primary : new boolean[]{true, false}) {
            Map<String, Object> side = sideInfo(signal, primary);

            if (side == null) continue;

            // The first side with a signal block gives the boundary's position.
            if (first == null) first = signal.blockEntities.get(primary).keySet().iterator().next();

            sides.add(side);
        }

        // No side had a signal block, so the boundary is not reported.
        if (first == null) return null;

        // The dimension is taken from the edge's first node.
        Placed placed = place(signal.edgeLocation.getFirst().getDimension(), Vec3.atCenterOf(first));

        Map<String, Object> entry = new LinkedHashMap<>();

        entry.put("id", signal.getId().toString());
        entry.put("dimension", placed.dimension());

        entry.put("x", placed.world().x);
        entry.put("y", placed.world().y);
        entry.put("z", placed.world().z);
        entry.put("sublevel", placed.sub());

        entry.put("sides", sides);

        return entry;
    }

    /** One side of a boundary, null when that side carries no signal block. */
    public static Map<String, Object> sideInfo(SignalBoundary signal, boolean primary) {
        // The map of signal block positions on this side; an empty map means no signal stands on
        // it.
        Map<BlockPos, Boolean> blocks = signal.blockEntities.get(primary);

        if (blocks.isEmpty()) return null;

        Map<String, Object> side = new LinkedHashMap<>();

        // Side numbers are 1 for primary and 2 for the other side.
        side.put("side", primary ? 1 : 2);

        // Cross signals are reported as "chain", everything else as "block".
        side.put("type", signal.types.get(primary) == SignalBlock.SignalType.CROSS_SIGNAL ? "chain" : "block");
        side.put("state", stateOf(signal, primary));
        side.put("forcedRed", signal.isForcedRed(primary));
        // Whether SignalOverrides holds this side.
        side.put("held", SignalOverrides.held(signal.getId(), primary));

        // The signal group behind this side; the block key is left out when there is none.
        UUID group = signal.groups.get(primary);

        if (group != null) side.put("block", group.toString());

        return side;
    }

    /** A side's signal state, invalid when no state is cached. */
    public static String stateOf(SignalBoundary signal, boolean primary) {
        SignalBlockEntity.SignalState state = signal.cachedStates.get(primary);

        return state == null ? "invalid" : state.name().toLowerCase();
    }

    /** Describes the next signal ahead of a train. */
    public static Map<String, Object> nextSignal(TrainSignalAccessor.SignalAhead ahead) {
        // Uses the same state, type and block rules as sideInfo, and adds the distance to the
        // signal.
        Map<String, Object> entry = new LinkedHashMap<>();

        entry.put("id", ahead.signal().getId().toString());
        entry.put("distance", ahead.distance());

        entry.put("state", stateOf(ahead.signal(), ahead.primary()));

        entry.put("type", ahead.signal().types.get(ahead.primary()) == SignalBlock.SignalType.CROSS_SIGNAL
            ? "chain" : "block");

        UUID group = ahead.signal().groups.get(ahead.primary());

        if (group != null) entry.put("block", group.toString());

        return entry;
    }

    /** Signal blocks, optionally only those occupied or reserved by a train. */
    public static List<Map<String, Object>> blocks(boolean busyOnly) {
        // Built first so occupants and reservations, which are held per car, can be reported as
        // train ids.
        Fleet fleet = fleet();

        // Which boundaries bound each block; blocks bounded by none are skipped.
        Map<UUID, List<String>> bounding = new HashMap<>();

        for (TrackGraph graph : graphs()) {
            for (SignalBoundary signal : graph.getPoints(EdgePointType.SIGNAL)) {
                // A side counts as bounding its group only when it has a group and at least one
                // signal block, the same rule sideInfo uses.
                for (boolean primary : new boolean[]{true, false}) {
                    UUID group = signal.groups.get(primary);

                    if (group == null || signal.blockEntities.get(primary).isEmpty()) continue;

                    // Each bounding side adds its boundary's id to the group's list.
                    bounding.computeIfAbsent(group, k -> new ArrayList<>()).add(signal.getId().toString());
                }
            }
        }

        List<Map<String, Object>> out = new ArrayList<>();

        for (SignalEdgeGroup group : new ArrayList<>(Create.RAILWAYS.signalEdgeGroups.values())) {
            List<String> signals = bounding.get(group.id);

            // Groups with no bounding signal block are skipped even when a train occupies them.
            if (signals == null) continue;

            // Occupying cars become train ids; cars of trains not in the fleet are dropped.
            Set<UUID> occupants = trainsOf(TrainSignals.occupantsOf(group.id), fleet.ownerOfCar());
            // The reserving car is mapped to its train; the result is null when nothing is
            // reserved or the car belongs to no train in the fleet.
            UUID reserved = fleet.ownerOfCar().get(TrainSignals.reservedBy(group.id));

            // With busyOnly, a block is kept only if some fleet train occupies or reserves it.
            if (busyOnly && occupants.isEmpty() && reserved == null) continue;

            Map<String, Object> entry = new LinkedHashMap<>();

            entry.put("id", group.id.toString());

            entry.put("occupiedBy", strings(occupants));

            if (reserved != null) entry.put("reservedBy", reserved.toString());

            entry.put("signals", signals);

            out.add(entry);
        }

        return out;
    }

    /** Track nodes with three or more connections, optionally only those in a region. */
    public static List<Map<String, Object>> junctions(IArguments args) throws LuaException {
        // The region is optional; when it is given, each junction is tested at its projected world
        // position, and subOnly is ignored.
        Region region = region(args, 0, false);

        List<Map<String, Object>> out = new ArrayList<>();

        for (TrackGraph graph : graphs()) {
            for (TrackNodeLocation location : graph.getNodes()) {
                TrackNode node = graph.locateNode(location);
                Map<TrackNode, TrackEdge> connections = node == null ? null : graph.getConnectionsFrom(node);

                // Nodes that don't resolve, and nodes with fewer than three connections, are not
                // junctions.
                if (connections == null || connections.size() < 3) continue;

                Placed placed = place(location);

                if (region != null && !region.contains(placed.dimension(), placed.world())) continue;

                Map<String, Object> entry = nodeEntry(location, placed);
                List<Map<String, Object>> edges = new ArrayList<>();

                // One edge is listed for each connection, giving the node at its far end and the
                // edge length.
                for (Map.Entry<TrackNode, TrackEdge> connection : connections.entrySet()) {
                    Map<String, Object> edge = new LinkedHashMap<>();

                    edge.put("to", nodeId(connection.getKey().getLocation()));
                    edge.put("length", connection.getValue().getLength());

                    edges.add(edge);
                }

                entry.put("edges", edges);
                out.add(entry);
            }
        }

        return out;
    }

    /**
     * The rail geometry inside a region, as a top-down map needs it | every node,
     * every connection, each curve sampled into the points it draws through.
     */
    public static Map<String, Object> track(IArguments args) throws LuaException {
        // A region is required here, so region is never null below.
        Region region = region(args, 0, true);

        List<Map<String, Object>> nodes = new ArrayList<>();
        List<Map<String, Object>> edges = new ArrayList<>();

        for (TrackGraph graph : graphs()) {
            for (TrackNodeLocation location : graph.getNodes()) {
                TrackNode node = graph.locateNode(location);

                // Node locations that don't resolve to a node are skipped along with their edges.
                if (node == null) continue;

                Placed placed = place(location);

                // Each edge is listed once, from its end with the lower node id, and
                // only when at least one end lies in the region.
                boolean inside = region.contains(placed.dimension(), placed.world())
                    && (!region.subOnly() || placed.sub());

                for (Map.Entry<TrackNode, TrackEdge> connection : graph.getConnectionsFrom(node).entrySet()) {
                    TrackNodeLocation other = connection.getKey().getLocation();

                    // Ids are compared as strings; when an edge is also listed from its far end,
                    // only the end whose id is not greater passes, so the edge is emitted once.
                    if (nodeId(location).compareTo(nodeId(other)) > 0) continue;

                    Placed otherPlaced = place(other);
                    // The far end is tested against the box only. For example, with subOnly set,
                    // if A is on the ground and B on a sub-level and both are in the box, the edge
                    // is kept because B is on a sub-level, B is listed as a node, and A is not.
                    boolean otherInside = region.contains(otherPlaced.dimension(), otherPlaced.world());

                    boolean sub = placed.sub() || otherPlaced.sub();

                    if (!inside && !otherInside) continue;

                    if (region.subOnly() && !sub) continue;

                    TrackEdge edge = connection.getValue();
                    Map<String, Object> entry = new LinkedHashMap<>();

                    entry.put("from", nodeId(location));
                    entry.put("to", nodeId(other));
                    entry.put("length", edge.getLength());
                    entry.put("curve", edge.isTurn());
                    entry.put("portal", edge.isInterDimensional());
                    entry.put("sublevel", sub);

                    // Only curves within one dimension get a sampled path; straight edges are
                    // drawn from their end nodes.
                    if (edge.isTurn() && !edge.isInterDimensional()) entry.put("path", curvePath(graph, edge, location.getDimension()));

                    edges.add(entry);
                }

                // Edges are gathered before this check, so an edge is listed even when its
                // lower-id end lies outside the region.
                if (!inside) continue;

                // The check runs before each add, so exactly 2000 nodes are allowed and the 2001st
                // throws; edges have no cap.
                if (nodes.size() >= TRACK_NODE_LIMIT) {
                    throw new LuaException("region holds more than " + TRACK_NODE_LIMIT
                        + " track nodes, ask for a smaller box");
                }

                nodes.add(nodeEntry(location, placed));
            }
        }

        Map<String, Object> out = new LinkedHashMap<>();

        out.put("nodes", nodes);
        out.put("edges", edges);

        return out;
    }

    /** A curve sampled as x,z pairs for a top-down map. */
    private static List<Double> curvePath(TrackGraph graph, TrackEdge edge, net.minecraft.resources.ResourceKey<Level> dimension) {
        // At least two segments are used. With 4 segments, t runs 0, 0.25, 0.5, 0.75, 1, giving 5
        // points and 10 numbers in the flat x,z list.
        int segments = Math.max(2, edge.getTurn().getSegmentCount());

        List<Double> path = new ArrayList<>();

        for (int i = 0; i <= segments; i++) {
            // Each sample is projected on its own, so a curve that runs into a sub-level follows
            // it point by point; y is dropped.
            Vec3 world = place(dimension, edge.getPosition(graph, (double) i / segments)).world();

            path.add(world.x);
            path.add(world.z);
        }

        return path;
    }

    /** Registered turntables whose level can be found, optionally only those in a region. */
    public static List<Map<String, Object>> turntables(IArguments args) throws LuaException {
        // The region is optional and is tested against the turntable axis with its dimension;
        // subOnly is ignored.
        Region region = region(args, 0, false);

        List<Map<String, Object>> out = new ArrayList<>();

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        // Without a running server no level can be found, so the list is empty.
        if (server == null) return out;

        for (Turntable turntable : TurntableRegistry.all()) {
            UUID plate = turntable.plateSubLevelId();

            // A ghost turntable names its own dimension; any other is found on the
            // level its plate resolves in.
            ServerLevel home = switch (turntable) {
                case GhostTurntable ghost -> server.getLevel(ghost.dimension());
                default -> null;
            };

            if (home == null) {
                // Levels are searched in server order, and the first one where the plate's
                // sub-level resolves is taken.
                for (ServerLevel level : server.getAllLevels()) {
                    if (SubLevelData.resolve(level, plate) == null) continue;

                    home = level;

                    break;
                }
            }

            // A turntable with no level found is left out.
            if (home == null) continue;

            Vec3 axis = turntable.turntableAxisWorld();

            String dimension = home.dimension().location().toString();

            if (region != null && !region.contains(dimension, axis)) continue;

            Map<String, Object> entry = new LinkedHashMap<>();

            entry.put("id", plate.toString());
            entry.put("dimension", dimension);

            entry.put("x", axis.x);
            entry.put("y", axis.y);
            entry.put("z", axis.z);

            entry.put("powered", turntable.turntablePowered());
            entry.put("settled", turntable.turntableSettled());
            entry.put("aligned", turntable.turntableAligned());

            // Occupancy is read from the registry by the plate id.
            entry.put("occupied", TurntableRegistry.occupied(plate));

            out.add(entry);
        }

        return out;
    }

    /**
     * The node's id, dimension, world position and sub-level flag, as projected by place.
     */
    private static Map<String, Object> nodeEntry(TrackNodeLocation location, Placed placed) {
        Map<String, Object> entry = new LinkedHashMap<>();

        entry.put("id", nodeId(location));

        entry.put("dimension", placed.dimension());
        entry.put("x", placed.world().x);
        entry.put("y", placed.world().y);
        entry.put("z", placed.world().z);
        entry.put("sublevel", placed.sub());

        return entry;
    }

    /**
     * Node ids come from PointOverrides, so the ids sent out here match the ones used there.
     */
    private static String nodeId(TrackNodeLocation location) {
        return PointOverrides.nodeId(location);
    }

    /** The boundary carrying this id, wherever its graph stands. */
    public static SignalBoundary findSignal(UUID id) {
        // Returns the boundary from the first graph that has a signal point with this id, or null
        // when no graph has it.
        for (TrackGraph graph : graphs()) {
            SignalBoundary signal = graph.getPoint(EdgePointType.SIGNAL, id);

            if (signal != null) return signal;
        }

        return null;
    }

    /**
     * Throws unless {@code junction} is a junction node and {@code toward} is one
     * of its directly-linked nodes.
     */
    public static void requireJunctionTo(String junction, String toward) throws LuaException {
        // Every node of every graph is scanned; the first node whose id matches decides, by
        // returning or throwing.
        for (TrackGraph graph : graphs()) {
            for (TrackNodeLocation location : graph.getNodes()) {
                if (!nodeId(location).equals(junction)) continue;

                TrackNode node = graph.locateNode(location);
                // A location that doesn't resolve is treated as having no connections, so it fails
                // the junction test.
                Map<TrackNode, TrackEdge> connections = node == null ? Map.of() : graph.getConnectionsFrom(node);

                // Three or more connections make a junction, the same threshold junctions() uses.
                if (connections.size() < 3) throw new LuaException("that node is not a junction, list them with getJunctions");

                for (TrackNode next : connections.keySet()) {
                    if (nodeId(next.getLocation()).equals(toward)) return;
                }

                throw new LuaException("no track leads from that junction to the other node");
            }
        }

        throw new LuaException("no track node with that id, list junctions with getJunctions");
    }

    public static String trainName(SableTrain train) {
        return SableTrainSpawner.trainName(train.level(), train);
    }

    private static List<TrackGraph> graphs() {
        // Before Create's railway manager is set there are no graphs.
        if (Create.RAILWAYS == null) return List.of();

        // A copy is returned, so callers iterate over a fixed list.
        return new ArrayList<>(Create.RAILWAYS.trackNetworks.values());
    }

    /**
     * Reads a region table given as the argument at {@code index}, checking the
     * bounds are numbers but leaving their order to the caller. Missing bounds
     * are unbounded.
     *
     * @return null for an absent optional region
     */
    private static Region region(IArguments args, int index, boolean required) throws LuaException {
        // A missing or nil argument reads as null.
        Object raw = args.get(index);

        if (raw == null) {
            if (required) throw new LuaException("a region table is needed, {minX=, minY=, minZ=, maxX=, maxY=, maxZ=}");

            return null;
        }

        // Lua tables arrive as Java maps; the error numbers arguments from 1, as Lua does.
        if (!(raw instanceof Map<?, ?> table)) {
            throw new LuaException("bad argument #" + (index + 1) + " (table expected, got " + raw.getClass().getSimpleName() + ")");
        }

        // Any dimension value is taken as its string form and must then equal a dimension id
        // exactly to match.
        Object dimension = table.get("dimension");

        // subOnly is true only for a Lua boolean true; any other value, including a string, leaves
        // it false.
        return new Region(dimension == null ? null : dimension.toString(),
            Boolean.TRUE.equals(table.get("subOnly")),
            bound(table, "minX", Double.NEGATIVE_INFINITY),
            bound(table, "minY", Double.NEGATIVE_INFINITY),
            bound(table, "minZ", Double.NEGATIVE_INFINITY),
            bound(table, "maxX", Double.POSITIVE_INFINITY),
            bound(table, "maxY", Double.POSITIVE_INFINITY),
            bound(table, "maxZ", Double.POSITIVE_INFINITY));
    }

    /**
     * A missing key gives the infinite fallback. A min above its max is accepted and gives a box
     * that matches nothing.
     */
    private static double bound(Map<?, ?> table, String key, double fallback) throws LuaException {
        Object value = table.get(key);

        if (value == null) return fallback;

        if (value instanceof Number number) return number.doubleValue();

        // A value that is present but not a number is rejected, naming the key.
        throw new LuaException(key + " must be a number");
    }
}
