package com.rallarel.loconautics.trainphysics.rail;

import com.rallarel.loconautics.common.sable.TrackHostFrames;
import com.rallarel.loconautics.common.sable.TrackHostFramesClient;
import com.rallarel.loconautics.common.turntable.Turntable;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.simibubi.create.Create;
import com.simibubi.create.api.event.TrackGraphMergeEvent;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackMaterial;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Vector3d;

/**
 * Centralized seam knowledge.
 * A <b>seam</b> is a rail joint whose two ends live in different plots of the sub-level world
 * (Sable), or one in a plot and one outside the plot grid.
 * Create's graph does not connect those nodes on its own; they are welded explicitly here
 * with an inter-dimensional edge.
 */
public final class RailSeams {

    /**
     * Maximum allowed distance between seam-linked nodes: one block, up to the rounding of a
     * turned plate's pose (its float angle sets the plate's rail ends some 1e-7 of a block off
     * the line, so ends one block apart measure a hair over one block).
     */
    public static final double MAX_SEAM_GAP = 1.0 + 1.0E-4;
    /**
     * Floor on seam edge length for Create's path-following math.
     */
    private static final double MIN_SEAM_LENGTH = 0.001;

    /**
     * Client levels by dimension.
     */
    private static final Map<ResourceKey<Level>, Level> CLIENT_LEVELS = new ConcurrentHashMap<>();

    /**
     * Server sweep cadence (ticks) and per-sweep burst cap.
     */
    private static final int SWEEP_INTERVAL = 20;
    private static final int MAX_WELDS_PER_SWEEP = 8;
    /**
     * Max cosine between two rail tangents for a weld. Rails at a genuine seam meet
     * end-to-end, so their tangents are near-antiparallel (cos ≈ −1).
     */
    private static final double FACING_DOT = -0.9;
    private static final ThreadLocal<Boolean> CREATE_TRAIN_TRAVEL = new ThreadLocal<>();
    private static int sweepTicks;

    private RailSeams() {}

    /**
     * Marks the current thread as running Create's train travel logic.
     */
    public static void beginCreateTrainTravel() {
        // Pair every call with endCreateTrainTravel; otherwise the flag stays set for later work
        // on the same thread.
        CREATE_TRAIN_TRAVEL.set(Boolean.TRUE);
    }

    public static void endCreateTrainTravel() {
        // remove() clears the thread's slot, which createTrainTravelling reads as "not
        // travelling".
        CREATE_TRAIN_TRAVEL.remove();
    }

    /** Whether this thread is inside {@link #beginCreateTrainTravel()}'s bracket. */
    public static boolean createTrainTravelling() {
        return CREATE_TRAIN_TRAVEL.get() != null;
    }

    public static void trackClientLevel(Level level) {
        // Only client levels are kept here; server levels are looked up live. A newer level for a
        // dimension replaces the old one.
        if (level != null && level.isClientSide()) CLIENT_LEVELS.put(level.dimension(), level);
    }

    // ---------- coords / classification ----------

    /**
     * Whether the crossing is a plot crossing, by location alone.
     */
    public static boolean isSeam(Couple<TrackNodeLocation> crossing) {
        return crossing != null && isSeam(crossing.getFirst(), crossing.getSecond());
    }

    /**
     * Strict crossing test: only a definite crossing counts, folding "unknown" into false.
     */
    public static boolean isSeam(TrackNodeLocation a, TrackNodeLocation b) {
        return Boolean.TRUE.equals(seamState(a, b));
    }

    /**
     * Tri-state crossing test — {@code null} when no level is known for the dimension or a
     * plot cell cannot be resolved. Two plot locations form a seam only when they lie in
     * different plot cells.
     */
    public static Boolean seamState(TrackNodeLocation a, TrackNodeLocation b) {
        // Different or missing dimensions are a definite "no", never unknown.
        if (a == null || b == null || a.dimension == null || !a.dimension.equals(b.dimension)) {
            return Boolean.FALSE;
        }
        var container = anyContainer(a.dimension);
        // Without a server or client level for the dimension, the answer is unknown.
        if (container == null) return null;
        boolean plotA = inPlotGrid(container, a);
        boolean plotB = inPlotGrid(container, b);
        // Exactly one end inside the plot grid is a seam without looking up any cell.
        if (plotA != plotB) return Boolean.TRUE;
        if (!plotA) return Boolean.FALSE;
        // both plot-side: the same plot cell is not a crossing
        ChunkPos cellA = plotCellOf(container, a);
        ChunkPos cellB = plotCellOf(container, b);
        // Inside the grid but with no plot allocated counts as unknown, not as false.
        if (cellA == null || cellB == null) return null;
        return !cellA.equals(cellB);
    }

    /** The plot cell holding a location, or null when no plot is there. */
    private static ChunkPos plotCellOf(SubLevelContainer container, TrackNodeLocation location) {
        Vec3 v = location.getLocation();
        LevelPlot plot = container.getPlot(new ChunkPos(BlockPos.containing(v.x, v.y, v.z)));
        return plot == null ? null : plot.plotPos;
    }

    /** A seam whose two ends are within {@link #MAX_SEAM_GAP} of each other in world space. */
    public static boolean crossable(Couple<TrackNodeLocation> crossing) {
        if (crossing == null) return false;
        TrackNodeLocation a = crossing.getFirst();
        TrackNodeLocation b = crossing.getSecond();
        return isSeam(a, b) && aligned(a, b);
    }

    public static boolean aligned(TrackNodeLocation a, TrackNodeLocation b) {
        Vec3 pa = worldPosOf(a);
        Vec3 pb = worldPosOf(b);
        // The distance is squared to avoid a square root. A null location is never aligned.
        return pa != null && pb != null && pa.distanceToSqr(pb) <= MAX_SEAM_GAP * MAX_SEAM_GAP;
    }

    // ---------- frames (single path, both sides) ----------

    public static ServerSubLevel serverHostOf(TrackNodeLocation location) {
        return location == null ? null
                : hostIn(serverLevel(location.dimension), location) instanceof ServerSubLevel sub ? sub : null;
    }

    public static SubLevel clientHostOf(TrackNodeLocation location) {
        return location == null ? null : hostIn(CLIENT_LEVELS.get(location.dimension), location);
    }

    /**
     * The host frame a location resolves with — the sub-level itself, or the registered
     * frame for a plot location whose sub-level is not loaded on this side.
     */
    private static Pose3dc poseOf(TrackNodeLocation location, boolean server) {
        SubLevel host = server ? serverHostOf(location) : clientHostOf(location);
        if (host != null) return host.logicalPose();
        // An off-grid location has no frame, so callers use its own coordinates as world
        // coordinates.
        if (!inPlotGrid(location)) return null;
        // plot location without a loaded sub-level: fall back to the recorded host frame
        return server ? TrackHostFrames.poseAt(location) : TrackHostFramesClient.poseAt(location);
    }

    private static Vec3 worldPosIn(Pose3dc pose, TrackNodeLocation location) {
        Vec3 v = location.getLocation();
        if (pose == null) return v;
        Vector3d w = pose.transformPosition(new Vector3d(v.x, v.y, v.z), new Vector3d());
        return new Vec3(w.x, w.y, w.z);
    }

    // ---------- world coords (uniform) ----------

    /**
     * World position of a location, using the server-side pose of its host.
     * Falls back to the node's own location if no frame hosts it.
     */
    public static Vec3 worldPosOf(TrackNodeLocation location) {
        return location == null ? null : worldPosIn(poseOf(location, true), location);
    }

    // ---------- coupled-config primitive accessors ----------

    /**
     * Server-side pose of the location's host frame.
     */
    public static Pose3dc serverPoseOf(TrackNodeLocation location) {
        return location == null ? null : poseOf(location, true);
    }

    /**
     * True while this location is a plot position with no server-side sub-level hosting it.
     */
    public static boolean hostBodyMissing(TrackNodeLocation location) {
        return location != null && inPlotGrid(location) && serverHostOf(location) == null;
    }

    /**
     * Id of the location's host: the server sub-level's id, else the recorded frame's id for
     * a plot location, else null.
     */
    public static UUID hostIdOf(TrackNodeLocation location) {
        ServerSubLevel host = serverHostOf(location);
        if (host != null) return host.getUniqueId();
        // Off-grid locations with no server host yield null.
        return inPlotGrid(location) ? TrackHostFrames.hostId(location) : null;
    }

    /**
     * Client-side pose of the location's host frame.
     * Delegates to {@link #poseOf(TrackNodeLocation, boolean)} with server=false.
     */
    public static Pose3dc clientPoseOf(TrackNodeLocation location) {
        return location == null ? null : poseOf(location, false);
    }

    /**
     * World position of a point expressed in the same host frame as {@code frame},
     * using the server-side pose.
     */
    public static Vec3 worldPointOf(TrackNodeLocation frame, Vec3 point) {
        // With no frame, or a null argument, the point is returned unchanged.
        Pose3dc pose = frame == null || point == null ? null : poseOf(frame, true);
        if (pose == null) {
            return point;
        }
        Vector3d w = pose.transformPosition(new Vector3d(point.x, point.y, point.z), new Vector3d());
        return new Vec3(w.x, w.y, w.z);
    }

    /**
     * True for any location inside the sub-level plot grid.
     */
    public static boolean inPlotGrid(TrackNodeLocation location) {
        var container = location == null ? null : anyContainer(location.dimension);
        return container != null && inPlotGrid(container, location);
    }

    /**
     * Whether the caller runs on the server thread.
     */
    private static boolean serverSide() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Any other thread, the client thread included, counts as not the server.
        return server != null && server.isSameThread();
    }

    // ---------- cross-graph node placement ----------

    /**
     * World-space length of the seam between two nodes, clamped to at least
     * {@link #MIN_SEAM_LENGTH}; gaps beyond {@link #MAX_SEAM_GAP} count as the minimum.
     */
    public static double seamLength(TrackNodeLocation a, TrackNodeLocation b) {
        // This may run on either thread. The server thread uses server frames, and any other
        // thread uses client frames.
        boolean server = serverSide();
        Vec3 pa = worldPosIn(poseOf(a, server), a);
        Vec3 pb = worldPosIn(poseOf(b, server), b);
        double gap = pa.distanceTo(pb);
        // Worked example: a gap of 0 gives 0.001, a gap of 0.5 gives 0.5, and a gap of 1.5 or NaN
        // gives 0.001. Lengths therefore stay in (0, MAX_SEAM_GAP].
        return Double.isFinite(gap) && gap <= MAX_SEAM_GAP ? Math.max(gap, MIN_SEAM_LENGTH) : MIN_SEAM_LENGTH;
    }

    /**
     * Point at fraction t ∈ [0,1] along the seam, interpolated in world space and reported
     * in node A's own frame. A seam wider than {@link #MAX_SEAM_GAP} yields A's location.
     */
    public static Vec3 seamPoint(TrackNodeLocation a, TrackNodeLocation b, double t) {
        boolean server = serverSide();
        Pose3dc poseA = poseOf(a, server);
        Vec3 pa = worldPosIn(poseA, a);
        Vec3 pb = worldPosIn(poseOf(b, server), b);
        // The squared comparison matches MAX_SEAM_GAP without a square root. Past it, A's own
        // location is returned instead of a point between far-apart ends.
        if (pa.distanceToSqr(pb) > MAX_SEAM_GAP * MAX_SEAM_GAP) return a.getLocation();
        Vec3 w = pa.lerp(pb, Mth.clamp(t, 0.0, 1.0));
        if (poseA == null) return w;
        // Interpolation happens in world space, so the result is mapped back into A's frame. When
        // A has no frame, the world point is already in A's terms.
        Vector3d l = poseA.transformPositionInverse(new Vector3d(w.x, w.y, w.z), new Vector3d());
        return new Vec3(l.x, l.y, l.z);
    }

    /** A direction in a location's host frame, expressed in world space and normalized. */
    public static Vec3 worldDirOf(TrackNodeLocation location, Vec3 direction) {
        if (location == null || direction == null) return null;
        Pose3dc pose = poseOf(location, true);
        if (pose == null) {
            // With no frame the direction is returned as given, without normalizing.
            return direction;
        }
        Vector3d w = pose.transformNormal(new Vector3d(direction.x, direction.y, direction.z), new Vector3d());
        return new Vec3(w.x, w.y, w.z).normalize();
    }

    // ---------- seam sweep ----------

    /**
     * Server tick hook: every {@link #SWEEP_INTERVAL} ticks prunes stale seams, then welds up to
     * {@link #MAX_WELDS_PER_SWEEP} new ones.
     */
    public static void sweep() {
        // Post-increment, so the very first call sweeps, then every 20th call (0, 20, 40, ...).
        // When the counter wraps past Integer.MAX_VALUE the remainder goes negative and the phase
        // shifts once, but sweeps continue.
        if (sweepTicks++ % SWEEP_INTERVAL != 0) return;
        pruneStaleSeams();
        // Each pass rescans every graph from scratch, because a weld merges graphs and changes the
        // network map. The loop stops early on the first pass that finds nothing.
        for (int passes = MAX_WELDS_PER_SWEEP; passes > 0 && weldOneSeam(); passes--) {}
    }

    /** Finds one unwelded pair of facing rail ends across a seam and welds it. */
    private static boolean weldOneSeam() {
        GlobalRailwayManager gm = Create.RAILWAYS;
        Map<UUID, TrackGraph> networks = gm == null ? null : gm.trackNetworks;
        if (networks == null || networks.isEmpty()) return false;
        List<Railhead> plotted = new ArrayList<>();
        Map<ResourceKey<Level>, SubLevelContainer> containers = new HashMap<>();
        for (TrackGraph graph : networks.values()) {
            for (TrackNodeLocation location : graph.getNodes()) {
                // computeIfAbsent does not store a null result, so a dimension with no container
                // is looked up again for each of its nodes.
                SubLevelContainer container = containers.computeIfAbsent(location.dimension,
                        dimension -> anyContainer(dimension));
                if (container != null && inPlotGrid(container, location)) {
                    Railhead head = railheadOf(graph, graph.locateNode(location));
                    if (head != null) plotted.add(head);
                }
            }
        }
        if (plotted.isEmpty()) return false;
        // candidates: every plot rail end, plus off-grid rail ends close to one
        List<Railhead> heads = new ArrayList<>(plotted);
        double reach = MAX_SEAM_GAP * MAX_SEAM_GAP;
        for (TrackGraph graph : networks.values()) {
            for (TrackNodeLocation location : graph.getNodes()) {
                // The first loop already filled this cache for every dimension that has a
                // container. A miss means the dimension has none.
                SubLevelContainer container = containers.get(location.dimension);
                // Off-grid candidates are gathered only near some plot rail end. This keeps the
                // pair loop from growing with every node in the world.
                if (container != null && !inPlotGrid(container, location) && nearAny(plotted, location, reach)) {
                    Railhead head = railheadOf(graph, graph.locateNode(location));
                    if (head != null) heads.add(head);
                }
            }
        }
        for (Railhead x : plotted) {
            for (Railhead y : heads) {
                // A pair is welded only if all of these hold: the ends are within MAX_SEAM_GAP in
                // world space; their tangents have a cosine of at most -0.9 (within about 26
                // degrees of head-on); the locations are a definite seam; neither end is already
                // welded; and neither sits on a turntable that has not settled.
                if (x != y && !(x.world.distanceToSqr(y.world) > reach) && !(x.alongRail.dot(y.alongRail) > FACING_DOT)
                        && isSeam(x.node.getLocation(), y.node.getLocation()) && seamOf(x.graph, x.node) == null
                        && seamOf(y.graph, y.node) == null && !onTurningPlate(x.node.getLocation())
                        && !onTurningPlate(y.node.getLocation())
                        && weld(x.graph, x.node, y.graph, y.node, x.material)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean nearAny(List<Railhead> heads, TrackNodeLocation location, double reachSqr) {
        Vec3 at = location.getLocation();
        for (Railhead head : heads) {
            if (head.world.distanceToSqr(at) <= reachSqr) return true;
        }
        return false;
    }

    /** Whether the location is hosted by a turntable plate that has not settled. */
    private static boolean onTurningPlate(TrackNodeLocation location) {
        Turntable plate = TurntableRegistry.byPlate(hostIdOf(location));
        return plate != null && !plate.turntableSettled();
    }

    /** Removes every seam edge at the given node in all graphs; returns how many were dropped. */
    public static int unweldSeamsAt(TrackNodeLocation head) {
        GlobalRailwayManager gm = Create.RAILWAYS;
        Map<UUID, TrackGraph> networks = gm == null ? null : gm.trackNetworks;
        if (networks == null || head == null) return 0;
        int dropped = 0;
        for (TrackGraph graph : new ArrayList<>(networks.values())) {
            TrackNode node = graph.locateNode(head);
            if (node == null) continue;
            int before = dropped;
            // The keys are copied before disconnecting, for the same reason as in pruning.
            for (TrackNode other : new ArrayList<>(graph.getConnectionsFrom(node).keySet())) {
                TrackEdge edge = graph.getConnection(Couple.create(node, other));
                // Only inter-dimensional edges that are also seams are removed. Other
                // inter-dimensional edges at the node stay.
                if (edge != null && edge.isInterDimensional() && isSeam(head, other.getLocation())) {
                    graph.disconnectNodes(node, other);
                    dropped++;
                }
            }
            // A graph is resent only if something was dropped from it.
            if (dropped > before) resync(graph);
        }
        return dropped;
    }

    /** The node this node is seam-welded to, or null. */
    private static TrackNode seamOf(TrackGraph graph, TrackNode node) {
        Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(node);
        // A node with no connection map has no seam.
        if (connections == null) return null;
        for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
            if (entry.getValue().isInterDimensional() && isSeam(node.getLocation(), entry.getKey().getLocation())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Keeps at most one aligned seam edge per node and disconnects the rest. */
    private static void pruneStaleSeams() {
        GlobalRailwayManager gm = Create.RAILWAYS;
        Map<UUID, TrackGraph> networks = gm == null ? null : gm.trackNetworks;
        if (networks == null) return;
        for (TrackGraph graph : new ArrayList<>(networks.values())) {
            int dropped = 0;
            List<TrackNodeLocation> linked = nodesWithLinks(graph);
            for (TrackNodeLocation location : linked) {
                TrackNode node = graph.locateNode(location);
                Map<TrackNode, TrackEdge> connections = node == null ? null : graph.getConnectionsFrom(node);
                if (connections == null) continue;
                TrackNode kept = null;
                // The keys are copied because disconnectNodes changes the connection map while it
                // is being walked.
                for (TrackNode other : new ArrayList<>(connections.keySet())) {
                    TrackEdge edge = connections.get(other);
                    if (edge != null && edge.isInterDimensional() && isSeam(location, other.getLocation())) {
                        // The first aligned seam in map iteration order survives. Every other seam
                        // at the node is dropped, and if none is aligned, all of them are dropped.
                        if (kept == null && aligned(location, other.getLocation())) {
                            kept = other;
                            continue;
                        }
                        graph.disconnectNodes(node, other);
                        dropped++;
                    }
                }
            }
            if (dropped > 0) resync(graph);
        }
    }

    /** Locations of nodes with at least one inter-dimensional edge. */
    private static List<TrackNodeLocation> nodesWithLinks(TrackGraph graph) {
        // The shared immutable empty list avoids allocating for graphs with no links. It is
        // swapped for an ArrayList on the first hit, so callers must not add to the result.
        List<TrackNodeLocation> linked = List.of();
        for (TrackNodeLocation location : graph.getNodes()) {
            TrackNode node = graph.locateNode(location);
            Map<TrackNode, TrackEdge> connections = node == null ? null : graph.getConnectionsFrom(node);
            if (connections == null) continue;
            for (TrackEdge edge : connections.values()) {
                if (edge.isInterDimensional()) {
                    if (linked.isEmpty()) linked = new ArrayList<>();
                    linked.add(location);
                    break;
                }
            }
        }
        return linked;
    }

    /** Marks the graph dirty and sends it in full to every online player. */
    private static void resync(TrackGraph graph) {
        graph.markDirty();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The whole graph is sent to every player, not just the removed edges.
            Create.RAILWAYS.sync.sendFullGraphTo(graph, player);
        }
    }

    /**
     * The rail end at a node: a node with exactly one non-inter-dimensional edge, with its world
     * position and the world direction pointing into that rail. Null otherwise.
     */
    public static Railhead railheadOf(TrackGraph graph, TrackNode node) {
        if (node == null) return null;
        Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(node);
        if (connections == null) return null;
        // Two edges are enough to tell one from many. A node with zero or several ordinary edges
        // is not a rail end.
        List<TrackEdge> rails = connections.values().stream().filter(edge -> !edge.isInterDimensional()).limit(2L)
                .toList();
        if (rails.size() != 1) return null;
        TrackEdge rail = rails.get(0);
        TrackNodeLocation at = node.getLocation();
        Vec3 world = worldPosOf(at);
        // alongRail points from the end node into its rail. For node1 that is the edge direction
        // as is; for node2 it is the end direction reversed. Two rail ends facing each other
        // across a joint then give opposite vectors.
        Vec3 along = worldDirOf(at, rail.node1 == node ? rail.getDirection(true) : rail.getDirection(false).scale(-1.0));
        if (world == null || along == null) return null;
        return new Railhead(graph, node, world, along, rail.getTrackMaterial());
    }

    public record Railhead(TrackGraph graph, TrackNode node, Vec3 world, Vec3 alongRail, TrackMaterial material) {}

    // ---------- graph merging / welding ----------

    /**
     * Merges the smaller graph into the larger one and returns the survivor.
     */
    public static TrackGraph mergeGraphs(TrackGraph graphA, TrackGraph graphB) {
        if (graphA == graphB || graphA == null || graphB == null) return graphA != null ? graphA : graphB;
        // The graph with fewer nodes is moved. On a tie graphB moves into graphA.
        TrackGraph from = graphA.getNodes().size() < graphB.getNodes().size() ? graphA : graphB;
        TrackGraph into = from == graphA ? graphB : graphA;
        // The event is posted before the transfer, so listeners still see both graphs intact.
        NeoForge.EVENT_BUS.post(new TrackGraphMergeEvent(from, into));
        from.transferAll(into);
        Create.RAILWAYS.removeGraphAndGroup(from);
        Create.RAILWAYS.sync.graphRemoved(from);
        return into;
    }

    /**
     * The graph a turntable currently holds for the travelling point's node, falling back to
     * {@code held}.
     */
    public static TrackGraph liveGraphOf(TravellingPoint point, TrackGraph held) {
        // A turntable may hold the node in a different graph than the one the point carries.
        TrackGraph live = point == null || point.node1 == null ? null
                : TurntableRegistry.graphHolding(point.node1.getLocation());
        return live != null ? live : held;
    }

    /**
     * Joins two nodes across a seam: merges their graphs and adds an inter-dimensional edge in
     * both directions. Refuses non-seams, gaps beyond {@link #MAX_SEAM_GAP}, and nodes already
     * welded elsewhere; an existing edge between the two counts as success.
     */
    public static boolean weld(TrackGraph graphA, TrackNode a, TrackGraph graphB, TrackNode b, TrackMaterial material) {
        if (graphA == null || graphB == null || a == null || b == null) return false;
        TrackNodeLocation la = a.getLocation();
        TrackNodeLocation lb = b.getLocation();
        if (!isSeam(la, lb)) return false;
        Vec3 pa = worldPosOf(la);
        Vec3 pb = worldPosOf(lb);
        if (pa.distanceTo(pb) > MAX_SEAM_GAP) return false;
        GlobalRailwayManager gm = Create.RAILWAYS;
        // Graphs are merged before the node and edge checks below, so a refusal at those checks
        // still leaves the two graphs merged.
        TrackGraph graph = mergeGraphs(graphA, graphB);
        // Nodes are looked up again by location in the surviving graph, since the one passed in
        // may belong to the graph that was just merged away.
        TrackNode n1 = graph.locateNode(la);
        TrackNode n2 = graph.locateNode(lb);
        if (n1 == null || n2 == null) return false;
        // An edge already in place returns success, so welding the same pair twice adds nothing.
        if (graph.getConnection(Couple.create(n1, n2)) != null) return true;
        if (seamOf(graph, n1) != null || seamOf(graph, n2) != null) return false;
        TrackMaterial mat = material != null ? material : TrackMaterial.ANDESITE;
        // Each direction gets its own edge object with no turn, and both directions are registered
        // and synced.
        TrackEdge fwd = new TrackEdge(n1, n2, null, mat);
        TrackEdge rev = new TrackEdge(n2, n1, null, mat);
        graph.putConnection(n1, n2, fwd);
        graph.putConnection(n2, n1, rev);
        gm.sync.edgeAdded(graph, n1, n2, fwd);
        gm.sync.edgeAdded(graph, n2, n1, rev);
        graph.markDirty();
        return true;
    }

    /** Welds the nodes at two locations, looking up their graphs first. */
    public static boolean weldNow(TrackNodeLocation a, TrackNodeLocation b) {
        GlobalRailwayManager gm = Create.RAILWAYS;
        Map<UUID, TrackGraph> networks = gm == null ? null : gm.trackNetworks;
        if (networks == null || a == null || b == null) return false;
        TrackGraph graphA = null;
        TrackGraph graphB = null;
        for (TrackGraph graph : new ArrayList<>(networks.values())) {
            // The first graph holding each location wins, and both may be the same graph.
            if (graphA == null && graph.locateNode(a) != null) graphA = graph;
            if (graphB == null && graph.locateNode(b) != null) graphB = graph;
        }
        if (graphA == null || graphB == null) return false;
        // The material comes from A's rail. If A is not a rail end, weld falls back to andesite.
        Railhead head = railheadOf(graphA, graphA.locateNode(a));
        return weld(graphA, graphA.locateNode(a), graphB, graphB.locateNode(b),
                head == null ? null : head.material());
    }

    // ---------- plot / host resolution ----------

    public static SubLevel hostAt(Level level, BlockPos pos) {
        SubLevelContainer container = level != null && pos != null ? SubLevelContainer.getContainer(level) : null;
        // Here pos is a plain block position; >> 4 turns it into a chunk coordinate, checked
        // against the grid bounds before the plot lookup.
        if (container == null || !container.inBounds(pos.getX() >> 4, pos.getZ() >> 4)) return null;
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        return plot == null ? null : plot.getSubLevel();
    }

    private static SubLevel hostIn(Level level, TrackNodeLocation location) {
        if (location == null || location.dimension == null) return null;
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        if (container == null || !inPlotGrid(container, location)) return null;
        Vec3 v = location.getLocation();
        LevelPlot plot = container.getPlot(new ChunkPos(BlockPos.containing(v.x, v.y, v.z)));
        return plot == null ? null : plot.getSubLevel();
    }

    // node locations store doubled block coordinates
    private static boolean inPlotGrid(SubLevelContainer container, TrackNodeLocation location) {
        // Worked example: a stored X of 100 is block 50, and 50 >> 4 puts it in chunk column 3.
        // Mth.floor keeps negatives right: a stored X of -1 is block -0.5, which floors to -1 and
        // lands in chunk -1.
        return container.inBounds(Mth.floor(location.getX() / 2.0) >> 4, Mth.floor(location.getZ() / 2.0) >> 4);
    }

    /** The sub-level container of the dimension, from the server level or else the client level. */
    private static SubLevelContainer anyContainer(ResourceKey<Level> dimension) {
        // The server level is preferred. The client level is used only when no server level exists
        // for the dimension.
        Level level = serverLevel(dimension);
        if (level == null) level = CLIENT_LEVELS.get(dimension);
        return level == null ? null : SubLevelContainer.getContainer(level);
    }

    private static Level serverLevel(ResourceKey<Level> dimension) {
        MinecraftServer server = dimension == null ? null : ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(dimension);
    }
}
