// Stand-in for Create: com.simibubi.create.content.trains.track.TrackPropagator.
package com.simibubi.create.content.trains.track;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalPropagator;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the railway graphs in step with the track blocks. A graph has nodes only where track ends,
 * branches, or meets a curve or a portal; a straight run between them is one edge. A track block
 * added to or taken from the middle of a run splits that run's edge, and two straight edges meeting
 * in line at a node with nothing else there join into one. Edge points (stations, signals, observers)
 * keep their spot on the track as their edge is split or joined.
 */
public class TrackPropagator {
    public static TrackGraph onRailAdded(LevelAccessor level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ITrackBlock track))
            return null;
        List<TrackNodeLocation.DiscoveredLocation> ends = new ArrayList<>(track.getConnected(level, pos, state, false, null));
        if (ends.isEmpty())
            return null;
        // Only one block past each end, plus the far ends of curves, is checked for graphs to
        // join. Create's propagator walks along connected track until it reaches existing nodes.
        List<TrackNodeLocation> reached = new ArrayList<>(ends);
        for (TrackNodeLocation end : ends)
            reached.addAll(ITrackBlock.walkConnectedTracks(level, end, false));
        // A curve joins the graph at its far end too.
        List<BezierConnection> curves = level.getBlockEntity(pos) instanceof TrackBlockEntity tbe
            ? new ArrayList<>(tbe.getConnections().values()) : List.of();
        for (BezierConnection curve : curves)
            reached.add(new TrackNodeLocation(curve.starts.getSecond()).in(ends.get(0).dimension));
        List<TrackGraph> touching = new ArrayList<>();
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            for (TrackNodeLocation end : reached)
                if ((graph.locateNode(end) != null || edgeThrough(graph, end) != null) && !touching.contains(graph))
                    touching.add(graph);
        TrackGraph graph;
        if (touching.isEmpty()) {
            graph = new TrackGraph(UUID.randomUUID());
            Create.RAILWAYS.trackNetworks.put(graph.id, graph);
        } else {
            graph = touching.get(0);
            for (TrackGraph other : touching.subList(1, touching.size())) {
                other.transferAll(graph);
                Create.RAILWAYS.trackNetworks.remove(other.id);
            }
        }
        Vec3 up = track.getUpNormal(level, pos, state);
        for (int i = 0; i + 1 < ends.size(); i += 2) {
            TrackNodeLocation a = ends.get(i);
            TrackNodeLocation b = ends.get(i + 1);
            if (edgeCovering(graph, a, b) != null)
                continue;
            TrackNode na = nodeAt(graph, a, up);
            TrackNode nb = nodeAt(graph, b, up);
            connect(graph, na, nb, null, track.getMaterial());
            joinAt(graph, na);
            joinAt(graph, nb);
        }
        for (BezierConnection curve : curves) {
            TrackNodeLocation from = new TrackNodeLocation(curve.starts.getFirst()).in(ends.get(0).dimension);
            TrackNodeLocation to = new TrackNodeLocation(curve.starts.getSecond()).in(ends.get(0).dimension);
            TrackNode a = nodeAt(graph, from, curve.normals.getFirst());
            TrackNode b = nodeAt(graph, to, curve.normals.getSecond());
            if (graph.getConnection(Couple.create(a, b)) == null) {
                TrackEdge edge = new TrackEdge(a, b, curve, curve.getMaterial());
                graph.putConnection(a, b, edge);
                graph.putConnection(b, a, new TrackEdge(b, a, curve.secondary(), curve.getMaterial()));
                recordCrossings(graph, edge);
            }
        }
        if (!graph.getPoints(EdgePointType.SIGNAL).isEmpty())
            SignalPropagator.propagateSignalGroups(graph);
        graph.markDirty();
        Create.RAILWAYS.markTracksDirty();
        return graph;
    }

    /**
     * Takes a track block out of the graphs: its rails (splitting the edges they lie in) and the
     * curves starting at it, with the edge points on them. A graph cut in two becomes two graphs;
     * one left without track is dropped.
     */
    public static void onRailRemoved(LevelAccessor level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ITrackBlock track))
            return;
        List<TrackNodeLocation.DiscoveredLocation> ends = new ArrayList<>(track.getConnected(level, pos, state, false, null));
        if (ends.isEmpty())
            return;
        Set<TrackGraph> changed = new HashSet<>();
        for (int i = 0; i + 1 < ends.size(); i += 2)
            for (TrackGraph graph : new ArrayList<>(Create.RAILWAYS.trackNetworks.values())) {
                if (edgeCovering(graph, ends.get(i), ends.get(i + 1)) == null)
                    continue;
                TrackNode a = nodeAt(graph, ends.get(i), track.getUpNormal(level, pos, state));
                TrackNode b = nodeAt(graph, ends.get(i + 1), track.getUpNormal(level, pos, state));
                cut(graph, a, b);
                tidy(graph, a);
                tidy(graph, b);
                changed.add(graph);
            }
        if (level.getBlockEntity(pos) instanceof TrackBlockEntity tbe)
            for (BezierConnection curve : tbe.getConnections().values()) {
                TrackNodeLocation from = new TrackNodeLocation(curve.starts.getFirst()).in(ends.get(0).dimension);
                TrackNodeLocation to = new TrackNodeLocation(curve.starts.getSecond()).in(ends.get(0).dimension);
                for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
                    TrackNode a = graph.locateNode(from);
                    TrackNode b = graph.locateNode(to);
                    if (a == null || b == null || graph.getConnection(Couple.create(a, b)) == null)
                        continue;
                    cut(graph, a, b);
                    tidy(graph, a);
                    tidy(graph, b);
                    changed.add(graph);
                }
                // The track at the curve's other end loses it too.
                if (level.getBlockEntity(curve.bePositions.getSecond()) instanceof TrackBlockEntity other) {
                    other.getConnections().remove(pos);
                    other.notifyUpdate();
                }
            }
        for (TrackGraph graph : changed)
            for (TrackGraph part : splitApart(graph))
                if (!part.getPoints(EdgePointType.SIGNAL).isEmpty())
                    SignalPropagator.propagateSignalGroups(part);
        if (!changed.isEmpty())
            Create.RAILWAYS.markTracksDirty();
    }

    /** Removes the edge a - b (both ways) and the points on it. */
    private static void cut(TrackGraph graph, TrackNode a, TrackNode b) {
        TrackEdge edge = graph.getConnection(Couple.create(a, b));
        if (edge != null)
            for (TrackEdgePoint point : new ArrayList<>(edge.getEdgeData().getPoints()))
                graph.removePoint(point);
        graph.disconnectNodes(a, b);
        graph.markDirty();
    }

    /** A node left with no track goes; one left between two straight edges in line joins them. */
    private static void tidy(TrackGraph graph, TrackNode node) {
        if (graph.locateNode(node.getLocation()) != node)
            return;
        if (graph.getConnectionsFrom(node).isEmpty())
            graph.removeNode(node);
        else
            joinAt(graph, node);
    }

    /**
     * Splits the graph into its connected parts: the part of its first node stays, each other moves to
     * a new graph. A graph left empty is dropped. Returns the graphs that remain.
     */
    private static List<TrackGraph> splitApart(TrackGraph graph) {
        List<TrackGraph> parts = new ArrayList<>();
        if (graph.getNodes().isEmpty()) {
            Create.RAILWAYS.trackNetworks.remove(graph.id);
            Create.RAILWAYS.sync.graphRemoved(graph);
            return parts;
        }
        parts.add(graph);
        Set<TrackNode> seen = new HashSet<>();
        List<Set<TrackNode>> components = new ArrayList<>();
        for (TrackNodeLocation location : graph.getNodes()) {
            TrackNode start = graph.locateNode(location);
            if (seen.contains(start))
                continue;
            Set<TrackNode> component = new HashSet<>();
            Deque<TrackNode> open = new ArrayDeque<>(List.of(start));
            while (!open.isEmpty()) {
                TrackNode node = open.poll();
                if (component.add(node))
                    open.addAll(graph.getConnectionsFrom(node).keySet());
            }
            seen.addAll(component);
            components.add(component);
        }
        for (Set<TrackNode> component : components.subList(1, components.size())) {
            TrackGraph split = new TrackGraph(UUID.randomUUID());
            graph.transferNodes(component, split);
            Create.RAILWAYS.trackNetworks.put(split.id, split);
            parts.add(split);
        }
        return parts;
    }

    /** The node at the location: the one there, or one splitting the straight edge through it, or a new one. */
    private static TrackNode nodeAt(TrackGraph graph, TrackNodeLocation location, Vec3 normal) {
        TrackNode node = graph.locateNode(location);
        if (node != null)
            return node;
        TrackEdge through = edgeThrough(graph, location);
        if (through != null)
            return split(graph, through, location);
        return graph.addNode(location, TrackGraph.nextNodeId(), normal);
    }

    /** Splits the straight edge (both ways) at a location inside it, moving its points to the halves. */
    private static TrackNode split(TrackGraph graph, TrackEdge edge, TrackNodeLocation location) {
        TrackNode n1 = edge.node1;
        TrackNode n2 = edge.node2;
        TrackEdge back = graph.getConnection(Couple.create(n2, n1));
        double length = edge.getLength();
        double at = n1.getLocation().getLocation().distanceTo(location.getLocation());
        TrackNode mid = graph.addNode(location, TrackGraph.nextNodeId(), n1.getNormal());
        List<TrackEdgePoint> points = new ArrayList<>(edge.getEdgeData().getPoints());
        List<Double> along = new ArrayList<>();
        for (TrackEdgePoint point : points)
            along.add(point.getLocationOn(edge));
        graph.disconnectNodes(n1, n2);
        connect(graph, n1, mid, null, edge.getTrackMaterial());
        connect(graph, mid, n2, null, edge.getTrackMaterial());
        carryGroup(graph, edge, back, n1, mid);
        carryGroup(graph, edge, back, mid, n2);
        for (int i = 0; i < points.size(); i++) {
            TrackEdgePoint point = points.get(i);
            boolean forward = point.edgeLocation.getFirst().equals(n1.getLocation());
            double d = along.get(i);
            if (d <= at)
                place(graph, point, n1, mid, d, at, forward);
            else
                place(graph, point, mid, n2, d - at, length - at, forward);
        }
        graph.markDirty();
        return mid;
    }

    /**
     * Joins the two straight edges meeting in line at the node into one, when nothing else meets
     * there (no third track, no curve, no portal, no change of material).
     */
    private static void joinAt(TrackGraph graph, TrackNode node) {
        Map<TrackNode, TrackEdge> out = graph.getConnectionsFrom(node);
        if (out.size() != 2)
            return;
        List<TrackNode> sides = new ArrayList<>(out.keySet());
        TrackNode a = sides.get(0);
        TrackNode c = sides.get(1);
        TrackEdge ab = graph.getConnection(Couple.create(a, node));
        TrackEdge bc = graph.getConnection(Couple.create(node, c));
        TrackEdge ba = out.get(a);
        TrackEdge cb = graph.getConnection(Couple.create(c, node));
        if (ab == null || bc == null || cb == null || ab.isTurn() || bc.isTurn() || ab.isInterDimensional()
            || bc.isInterDimensional() || ab.getTrackMaterial() != bc.getTrackMaterial()
            || graph.getConnection(Couple.create(a, c)) != null)
            return;
        Vec3i toA = a.getLocation().subtract(node.getLocation());
        Vec3i toC = c.getLocation().subtract(node.getLocation());
        if (!toA.cross(toC).equals(Vec3i.ZERO) || (long) toA.getX() * toC.getX() + (long) toA.getY() * toC.getY()
            + (long) toA.getZ() * toC.getZ() >= 0)
            return;
        double first = ab.getLength();
        double length = first + bc.getLength();
        List<TrackEdgePoint> points = new ArrayList<>();
        List<Double> along = new ArrayList<>();
        List<Boolean> forward = new ArrayList<>();
        for (TrackEdgePoint point : ab.getEdgeData().getPoints()) {
            points.add(point);
            along.add(point.getLocationOn(ab));
            forward.add(point.edgeLocation.getFirst().equals(a.getLocation()));
        }
        for (TrackEdgePoint point : bc.getEdgeData().getPoints()) {
            points.add(point);
            along.add(first + point.getLocationOn(bc));
            forward.add(point.edgeLocation.getFirst().equals(node.getLocation()));
        }
        UUID group = ab.getEdgeData().singleSignalGroup;
        UUID backGroup = ba == null ? null : ba.getEdgeData().singleSignalGroup;
        graph.removeNode(node);
        TrackEdge joined = connect(graph, a, c, null, ab.getTrackMaterial());
        if (joined != null) {
            joined.getEdgeData().singleSignalGroup = group;
            graph.getConnection(Couple.create(c, a)).getEdgeData().singleSignalGroup = backGroup;
        }
        for (int i = 0; i < points.size(); i++)
            place(graph, points.get(i), a, c, along.get(i), length, forward.get(i));
        graph.markDirty();
    }

    /** Puts the point on the edge from - to at d from `from`, keeping the way it faced. */
    private static void place(TrackGraph graph, TrackEdgePoint point, TrackNode from, TrackNode to, double d, double length,
                              boolean forward) {
        if (forward)
            point.setLocation(Couple.create(from.getLocation(), to.getLocation()), d);
        else
            point.setLocation(Couple.create(to.getLocation(), from.getLocation()), length - d);
        TrackEdge there = graph.getConnection(Couple.create(from, to));
        TrackEdge back = graph.getConnection(Couple.create(to, from));
        if (there != null)
            there.getEdgeData().addPoint(point);
        if (back != null)
            back.getEdgeData().addPoint(point);
    }

    /** The new edge from - to takes the signal group of the old edge running the same way. */
    private static void carryGroup(TrackGraph graph, TrackEdge edge, TrackEdge back, TrackNode from, TrackNode to) {
        TrackEdge there = graph.getConnection(Couple.create(from, to));
        TrackEdge home = graph.getConnection(Couple.create(to, from));
        if (there != null)
            there.getEdgeData().singleSignalGroup = edge.getEdgeData().singleSignalGroup;
        if (home != null && back != null)
            home.getEdgeData().singleSignalGroup = back.getEdgeData().singleSignalGroup;
    }

    /** The straight edge of the graph holding both locations (ends included), or null. */
    private static TrackEdge edgeCovering(TrackGraph graph, TrackNodeLocation a, TrackNodeLocation b) {
        TrackNode na = graph.locateNode(a);
        TrackNode nb = graph.locateNode(b);
        if (na != null && nb != null) {
            TrackEdge direct = graph.getConnection(Couple.create(na, nb));
            if (direct != null && !direct.isTurn())
                return direct;
        }
        for (TrackEdge edge : straightEdges(graph))
            if (onEdge(edge, a, true) && onEdge(edge, b, true))
                return edge;
        return null;
    }

    /** The straight edge of the graph that passes through the location between its ends, or null. */
    private static TrackEdge edgeThrough(TrackGraph graph, TrackNodeLocation location) {
        for (TrackEdge edge : straightEdges(graph))
            if (onEdge(edge, location, false))
                return edge;
        return null;
    }

    /** One direction of each straight edge within a dimension. */
    private static List<TrackEdge> straightEdges(TrackGraph graph) {
        List<TrackEdge> out = new ArrayList<>();
        Set<TrackEdge> skip = new HashSet<>();
        for (TrackNodeLocation location : graph.getNodes())
            for (TrackEdge edge : graph.getConnectionsFrom(graph.locateNode(location)).values()) {
                if (edge.isTurn() || edge.isInterDimensional() || !skip.add(edge))
                    continue;
                TrackEdge back = graph.getConnection(Couple.create(edge.node2, edge.node1));
                if (back != null)
                    skip.add(back);
                out.add(edge);
            }
        return out;
    }

    /** Whether the location lies on the straight edge, strictly inside it unless ends count. */
    private static boolean onEdge(TrackEdge edge, TrackNodeLocation location, boolean ends) {
        TrackNodeLocation a = edge.node1.getLocation();
        TrackNodeLocation b = edge.node2.getLocation();
        if (!java.util.Objects.equals(a.dimension, location.dimension))
            return false;
        if (location.equals(a) || location.equals(b))
            return ends;
        Vec3i ab = b.subtract(a);
        Vec3i ap = location.subtract(a);
        if (!ab.cross(ap).equals(Vec3i.ZERO))
            return false;
        long dot = (long) ab.getX() * ap.getX() + (long) ab.getY() * ap.getY() + (long) ab.getZ() * ap.getZ();
        long squared = (long) ab.getX() * ab.getX() + (long) ab.getY() * ab.getY() + (long) ab.getZ() * ab.getZ();
        return dot > 0 && dot < squared;
    }

    /** Notes where the new curve crosses the other curves of the graph, on both edges. */
    private static void recordCrossings(TrackGraph graph, TrackEdge edge) {
        for (TrackNodeLocation location : new ArrayList<>(graph.getNodes())) {
            TrackNode from = graph.locateNode(location);
            for (TrackEdge other : graph.getConnectionsFrom(from).values()) {
                if (other == edge || !other.isTurn() || other.node1 == edge.node2 && other.node2 == edge.node1)
                    continue;
                var crossings = edge.getIntersection(edge.node1, edge.node2, other, other.node1, other.node2);
                if (crossings.isEmpty())
                    continue;
                edge.getEdgeData().intersections.put(other, crossings);
                other.getEdgeData().intersections.put(edge, crossings.stream().map(c -> new double[] {c[1], c[0]}).toList());
            }
        }
    }

    /** Joins a and b both ways with a new edge; returns the edge a to b, or null when they were joined already. */
    private static TrackEdge connect(TrackGraph graph, TrackNode a, TrackNode b, BezierConnection turn, TrackMaterial material) {
        if (graph.getConnection(Couple.create(a, b)) != null)
            return null;
        TrackEdge edge = new TrackEdge(a, b, turn, material);
        graph.putConnection(a, b, edge);
        graph.putConnection(b, a, new TrackEdge(b, a, turn, material));
        return edge;
    }
}
