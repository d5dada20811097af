// Stand-in for Create: com.simibubi.create.content.trains.GlobalRailwayManager.
package com.simibubi.create.content.trains;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.compat.trainmap.TrainMapSync;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphSync;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** All track graphs, signal groups and trains of the server (or, for the client copy, as synced). */
public class GlobalRailwayManager {
    public Map<UUID, TrackGraph> trackNetworks = new HashMap<>();
    public Map<UUID, SignalEdgeGroup> signalEdgeGroups = new HashMap<>();
    public Map<UUID, Train> trains = new HashMap<>();
    public TrackGraphSync sync = new TrackGraphSync();
    private int version;
    private RailwaySavedData savedData;

    static {
        // Create's common events tick the server's railway after each level tick.
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            if (!event.getLevel().isClientSide())
                Create.RAILWAYS.tick(event.getLevel());
        });
        // A starting server's railway is the one saved with its world, read before the mods' start listeners run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerStartedEvent.class,
            event -> Create.RAILWAYS.readSaved(event.getServer()));
    }

    /** Drops what an earlier server left and reads the railway saved with this server's world. */
    private void readSaved(MinecraftServer server) {
        trackNetworks.clear();
        signalEdgeGroups.clear();
        trains.clear();
        savedData = RailwaySavedData.load(server);
    }

    /** The graphs that hold a node at the location. */
    public List<TrackGraph> getGraphs(LevelAccessor level, TrackNodeLocation vertex) {
        List<TrackGraph> out = new ArrayList<>();
        for (TrackGraph graph : trackNetworks.values())
            if (graph.locateNode(vertex) != null)
                out.add(graph);
        return out;
    }

    /**
     * Clients are not told of the removal here, whereas Create's manager also sends the removed
     * graph and group through sync.
     */
    public void removeGraphAndGroup(TrackGraph graph) {
        signalEdgeGroups.remove(graph.id);
        trackNetworks.remove(graph.id);
        markTracksDirty();
    }

    public void markTracksDirty() {
        version++;
    }

    /** Counts the railway's changes, so that what is drawn from it can tell when to redraw. */
    public int getVersion() {
        return version;
    }

    /**
     * Each overworld tick, the signals of every graph take their state, every train ticks, and the
     * train map entries are sent; the railway is saved with the level.
     */
    public void tick(Level level) {
        if (level.dimension() != Level.OVERWORLD)
            return;
        for (TrackGraph graph : new ArrayList<>(trackNetworks.values()))
            for (SignalBoundary boundary : graph.getPoints(EdgePointType.SIGNAL))
                boundary.tickState(graph);
        for (Train train : new ArrayList<>(trains.values()))
            train.tick(level);
        if (level.getServer() == null)
            return;
        TrainMapSync.serverTick(level.getServer());
        if (savedData == null)
            savedData = RailwaySavedData.load(level.getServer());
        savedData.setDirty();
    }

    /** This manager for the given side; there is one shared copy here. */
    public GlobalRailwayManager sided(LevelAccessor level) {
        // Create instead hands client levels its separate client railway, which sync fills.
        return this;
    }
}
