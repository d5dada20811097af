// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraph.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalPropagator;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.createmod.catnip.data.Couple;

/** Nodes by location, directed edges by node pair, and the edge points placed on the edges. */
public class TrackGraph {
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

    public TrackNode addNode(TrackNodeLocation location, int netId, net.minecraft.world.phys.Vec3 normal) {
        return nodes.computeIfAbsent(location, l -> new TrackNode(l, netId, normal));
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
