// Stand-in for Create: com.simibubi.create.content.trains.GlobalRailwayManager.
package com.simibubi.create.content.trains;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphSync;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;

import net.minecraft.world.level.LevelAccessor;

/** All track graphs, signal groups and trains of the server (or, for the client copy, as synced). */
public class GlobalRailwayManager {
    public Map<UUID, TrackGraph> trackNetworks = new HashMap<>();
    public Map<UUID, SignalEdgeGroup> signalEdgeGroups = new HashMap<>();
    public Map<UUID, Train> trains = new HashMap<>();
    public TrackGraphSync sync = new TrackGraphSync();
    private int version;

    /** The graphs that hold a node at the location. */
    public List<TrackGraph> getGraphs(LevelAccessor level, TrackNodeLocation vertex) {
        List<TrackGraph> out = new ArrayList<>();
        for (TrackGraph graph : trackNetworks.values())
            if (graph.locateNode(vertex) != null)
                out.add(graph);
        return out;
    }

    public void removeGraphAndGroup(TrackGraph graph) {
        signalEdgeGroups.remove(graph.id);
        trackNetworks.remove(graph.id);
        markTracksDirty();
    }

    public void markTracksDirty() {
        version++;
    }

    /** This manager for the given side; there is one shared copy here. */
    public GlobalRailwayManager sided(LevelAccessor level) {
        return this;
    }
}
