// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraph.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalPropagator;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.createmod.catnip.data.Couple;

/** Nodes by location, directed edges by node pair, and the edge points placed on the edges. */
public class TrackGraph {
    /** The net id of the last node made: node ids are unique across all graphs. */
    private static final AtomicInteger NET_IDS = new AtomicInteger();

    public UUID id;
    private final Map<TrackNodeLocation, TrackNode> nodes = new LinkedHashMap<>();
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connections = new HashMap<>();
    private final Map<EdgePointType<?>, Map<UUID, TrackEdgePoint>> points = new HashMap<>();
    private boolean dirty;

    public TrackGraph() {
        this(UUID.randomUUID());
    }

    public TrackGraph(UUID id) {
        this.id = id;
    }

    /** A net id no node of any graph holds yet. */
    public static int nextNodeId() {
        return NET_IDS.incrementAndGet();
    }

    public TrackNode addNode(TrackNodeLocation location, int netId, net.minecraft.world.phys.Vec3 normal) {
        // A node read back with its saved id keeps later ids above it.
        NET_IDS.accumulateAndGet(netId, Math::max);
        return nodes.computeIfAbsent(location, l -> new TrackNode(l, netId, normal));
    }

    /** Drops the node and every edge to and from it. */
    public void removeNode(TrackNode node) {
        nodes.remove(node.getLocation());
        Map<TrackNode, TrackEdge> from = connections.remove(node);
        if (from != null)
            for (TrackNode other : from.keySet()) {
                Map<TrackNode, TrackEdge> back = connections.get(other);
                if (back != null)
                    back.remove(node);
            }
        markDirty();
    }

    /** Drops the point from the graph (the edges' data keep their own lists). */
    public void removePoint(TrackEdgePoint point) {
        for (Map<UUID, TrackEdgePoint> map : points.values())
            map.values().remove(point);
        markDirty();
    }

    /** Every edge point of the graph, of any type. */
    public Collection<TrackEdgePoint> getAllPoints() {
        List<TrackEdgePoint> all = new ArrayList<>();
        points.values().forEach(map -> all.addAll(map.values()));
        return all;
    }

    /** Moves the given nodes, their edges and the points on those edges into the other graph. */
    public void transferNodes(Set<TrackNode> moved, TrackGraph into) {
        for (TrackNode node : moved) {
            nodes.remove(node.getLocation());
            into.nodes.put(node.getLocation(), node);
            Map<TrackNode, TrackEdge> from = connections.remove(node);
            if (from != null)
                into.connections.put(node, from);
        }
        points.forEach((type, map) -> map.values().removeIf(point -> {
            TrackNode first = into.locateNode(point.edgeLocation.getFirst());
            if (first == null || !moved.contains(first))
                return false;
            into.points.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(point.getId(), point);
            return true;
        }));
        into.markDirty();
        markDirty();
    }

    public Set<TrackNodeLocation> getNodes() {
        return nodes.keySet();
    }

    public TrackNode locateNode(TrackNodeLocation location) {
        return nodes.get(location);
    }

    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        if (node == null)
            return null;
        return connections.getOrDefault(node, new HashMap<>());
    }

    public TrackEdge getConnection(Couple<TrackNode> nodes) {
        Map<TrackNode, TrackEdge> from = connections.get(nodes.getFirst());
        return from == null ? null : from.get(nodes.getSecond());
    }

    public boolean putConnection(TrackNode node1, TrackNode node2, TrackEdge edge) {
        Map<TrackNode, TrackEdge> from = connections.computeIfAbsent(node1, n -> new LinkedHashMap<>());
        if (from.containsKey(node2))
            return false;
        from.put(node2, edge);
        return true;
    }

    public void disconnectNodes(TrackNode node1, TrackNode node2) {
        Map<TrackNode, TrackEdge> from = connections.get(node1);
        if (from != null)
            from.remove(node2);
        Map<TrackNode, TrackEdge> back = connections.get(node2);
        if (back != null)
            back.remove(node1);
    }

    /** Moves every node, edge and edge point of this graph into the other one. */
    public void transferAll(TrackGraph into) {
        into.nodes.putAll(nodes);
        connections.forEach((node, edges) -> into.connections.computeIfAbsent(node, n -> new LinkedHashMap<>()).putAll(edges));
        points.forEach((type, map) -> into.points.computeIfAbsent(type, t -> new LinkedHashMap<>()).putAll(map));
        nodes.clear();
        connections.clear();
        points.clear();
        into.markDirty();
        markDirty();
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> Collection<T> getPoints(EdgePointType<T> type) {
        return (Collection<T>) new ArrayList<>(points.getOrDefault(type, Map.of()).values());
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T getPoint(EdgePointType<T> type, UUID id) {
        return (T) points.getOrDefault(type, Map.of()).get(id);
    }

    /** Adds the point to the graph and to the data of the edges (both directions) it sits on. */
    public <T extends TrackEdgePoint> void addPoint(EdgePointType<T> type, T point) {
        points.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(point.getId(), point);
        TrackNode a = locateNode(point.edgeLocation.getFirst());
        TrackNode b = locateNode(point.edgeLocation.getSecond());
        if (a == null || b == null)
            return;
        TrackEdge forward = getConnection(Couple.create(a, b));
        TrackEdge back = getConnection(Couple.create(b, a));
        if (forward != null)
            forward.getEdgeData().addPoint(point);
        if (back != null)
            back.getEdgeData().addPoint(point);
        // A signal joining the graph splits its track into signal groups.
        if (point instanceof SignalBoundary)
            SignalPropagator.propagateSignalGroups(this);
        markDirty();
    }

    public void markDirty() {
        dirty = true;
    }

}
