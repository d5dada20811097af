// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraphSync.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Collects graph changes to send to clients; with no client here they are only recorded. */
public class TrackGraphSync {
    public final List<String> queued = new ArrayList<>();

    public void graphRemoved(TrackGraph graph) {
        queued.add("removed " + graph.id);
    }

    public void edgeAdded(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge) {
        queued.add("edge " + graph.id + " " + node1.getNetId() + "->" + node2.getNetId());
    }

    public void sendFullGraphTo(TrackGraph graph, ServerPlayer player) {
        queued.add("full " + graph.id);
    }
}
