// Stand-in for Create: com.simibubi.create.compat.trainmap.TrainMapManager.
package com.simibubi.create.compat.trainmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.CreateClient;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Keeps the train map up to date for the shown dimension: its track layer and the trains on it. */
public class TrainMapManager {
    private static final int TRACK_COLOR = 0xFF7F7F7F;
    private static ResourceKey<Level> shownDimension;
    private static int shownVersion;

    /** Redraws the track layer when another dimension is shown or the railway changed. */
    public static void tick(ResourceKey<Level> dimension) {
        int version = CreateClient.RAILWAYS.getVersion();
        if (dimension.equals(shownDimension) && version == shownVersion)
            return;
        shownDimension = dimension;
        shownVersion = version;
        redrawAll(dimension);
    }

    /** Draws the track of every graph in the dimension onto the map. */
    public static void redrawAll(ResourceKey<Level> dimension) {
        TrainMapRenderer map = TrainMapRenderer.INSTANCE;
        map.startDrawing();
        for (TrackGraph graph : CreateClient.RAILWAYS.trackNetworks.values())
            renderPhase(map, graph, dimension);
        map.finishDrawing();
    }

    /** One pixel per block along each edge from each node of the graph in the dimension. */
    private static void renderPhase(TrainMapRenderer map, TrackGraph graph, ResourceKey<Level> dimension) {
        for (TrackNodeLocation location : graph.getNodes()) {
            if (!dimension.equals(location.dimension))
                continue;
            TrackNode node = graph.locateNode(location);
            Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(node);
            if (connections == null)
                continue;
            for (TrackEdge edge : connections.values()) {
                double length = edge.getLength();
                for (double t = 0; t <= length; t++) {
                    Vec3 at = edge.getPosition(graph, length == 0 ? 0 : t / length);
                    // Every edge gets one fixed colour here; Create takes track colours from the
                    // map theme.
                    map.setPixel((int) Math.floor(at.x), (int) Math.floor(at.z), TRACK_COLOR);
                }
            }
        }
    }

    /** The trains drawn last: those with a synced entry (drawing itself needs a client). */
    public static final List<UUID> DRAWN = new ArrayList<>();

    /**
     * This stub draws nothing and only records which trains have an entry; Create renders each
     * train's carriages on the map.
     */
    public static void drawTrains(GuiGraphics graphics, Map<UUID, TrainMapSync.TrainMapSyncEntry> entries) {
        DRAWN.clear();
        for (Train train : CreateClient.RAILWAYS.trains.values())
            if (entries.get(train.id) != null)
                DRAWN.add(train.id);
    }
}
