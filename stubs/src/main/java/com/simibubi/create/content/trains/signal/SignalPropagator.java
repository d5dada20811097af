// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalPropagator.
package com.simibubi.create.content.trains.signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;

/**
 * Splits a graph's track into signal groups: the stretches of track that no signal boundary
 * separates. An edge without boundaries takes its stretch's group; a boundary takes the group on
 * each of its sides. A stretch keeps the group id one of its parts had before.
 */
public class SignalPropagator {
    /** One side of a boundary, or one edge, on a piece of track: the group it had and how it takes its new one. */
    private record Part(Object piece, UUID was, Consumer<UUID> write) {
    }

    public static void propagateSignalGroups(TrackGraph graph) {
        Map<Object, Object> parent = new HashMap<>();
        List<Part> parts = new ArrayList<>();
        Set<TrackEdge> done = new HashSet<>();
        for (TrackNodeLocation location : graph.getNodes()) {
            TrackNode a = graph.locateNode(location);
            find(parent, a);
            for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(a).entrySet()) {
                TrackEdge edge = entry.getValue();
                TrackEdge back = graph.getConnection(Couple.create(entry.getKey(), a));
                if (!done.add(edge) || back != null && !done.add(back))
                    continue;
                List<SignalBoundary> boundaries = new ArrayList<>();
                for (TrackEdgePoint point : edge.getEdgeData().getPoints())
                    if (point instanceof SignalBoundary boundary)
                        boundaries.add(boundary);
                if (boundaries.isEmpty()) {
                    union(parent, a, entry.getKey());
                    for (TrackEdge directed : back == null ? List.of(edge) : List.of(edge, back))
                        parts.add(new Part(a, directed.getEdgeData().singleSignalGroup,
                            id -> directed.getEdgeData().singleSignalGroup = id));
                    continue;
                }
                // The pieces between the boundaries, from node1 to node2.
                Object before = a;
                for (int i = 0; i < boundaries.size(); i++) {
                    SignalBoundary boundary = boundaries.get(i);
                    Object after = i + 1 == boundaries.size() ? entry.getKey() : new Object();
                    find(parent, after);
                    boolean ahead = boundary.isPrimary(edge.node2);
                    parts.add(new Part(after, boundary.groups.get(ahead), id -> set(boundary.groups, ahead, id)));
                    parts.add(new Part(before, boundary.groups.get(!ahead), id -> set(boundary.groups, !ahead, id)));
                    before = after;
                }
            }
        }
        Map<Object, UUID> ids = new HashMap<>();
        Set<UUID> taken = new HashSet<>();
        for (Part part : parts)
            if (part.was() != null && !ids.containsKey(find(parent, part.piece())) && taken.add(part.was()))
                ids.put(find(parent, part.piece()), part.was());
        for (Part part : parts) {
            UUID id = ids.computeIfAbsent(find(parent, part.piece()), root -> UUID.randomUUID());
            part.write().accept(id);
            Create.RAILWAYS.signalEdgeGroups.computeIfAbsent(id, key -> {
                SignalEdgeGroup group = new SignalEdgeGroup();
                group.id = key;
                // Create picks a colour that differs from the colours of the adjacent groups. This
                // stub takes the colour from the hash of the id, so two neighbouring groups may
                // share a colour.
                group.color = EdgeGroupColor.values()[Math.floorMod(key.hashCode(), EdgeGroupColor.values().length)];
                return group;
            });
        }
        for (Part part : parts)
            if (part.was() != null && !ids.containsValue(part.was()))
                Create.RAILWAYS.signalEdgeGroups.remove(part.was());
        graph.markDirty();
    }

    private static void set(Couple<UUID> groups, boolean first, UUID id) {
        if (first)
            groups.setFirst(id);
        else
            groups.setSecond(id);
    }

    private static Object find(Map<Object, Object> parent, Object piece) {
        Object up = parent.computeIfAbsent(piece, p -> p);
        if (up == piece)
            return piece;
        Object root = find(parent, up);
        parent.put(piece, root);
        return root;
    }

    private static void union(Map<Object, Object> parent, Object a, Object b) {
        parent.put(find(parent, a), find(parent, b));
    }
}
