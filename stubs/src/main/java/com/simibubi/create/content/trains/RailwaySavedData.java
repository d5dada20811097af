// Stand-in for Create: com.simibubi.create.content.trains.RailwaySavedData.
package com.simibubi.create.content.trains;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.EdgeGroupColor;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The railway saved with the overworld: the track graphs (nodes, edges with their curves, edge
 * points), the signal groups, and the trains by id, owner and name. Reading it fills the railway
 * with the graphs and groups; a Create train's carriages are not kept, so trains are not read back.
 */
public class RailwaySavedData extends SavedData {
    public static final String NAME = "create_tracks";
    /** The kinds of edge point kept, by the list they are saved in. */
    private static final Map<String, EdgePointType<?>> POINTS = Map.of("Stations", EdgePointType.STATION,
        "Signals", EdgePointType.SIGNAL, "Observers", EdgePointType.OBSERVER);

    /** The railway data of the server, read from its world on first use and written with the level. */
    public static RailwaySavedData load(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(RailwaySavedData::new, RailwaySavedData::read, null), NAME);
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag trains = new ListTag();
        for (Train train : Create.RAILWAYS.trains.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", train.id);
            if (train.owner != null)
                tag.putUUID("Owner", train.owner);
            tag.putString("Name", Component.Serializer.toJson(train.name, registries));
            trains.add(tag);
        }
        nbt.put("Trains", trains);
        DimensionPalette dimensions = new DimensionPalette();
        ListTag graphs = new ListTag();
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            graphs.add(writeGraph(graph, registries, dimensions));
        nbt.put("Graphs", graphs);
        ListTag groups = new ListTag();
        for (SignalEdgeGroup group : Create.RAILWAYS.signalEdgeGroups.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", group.id);
            tag.putString("Color", group.color.name());
            ListTag intersecting = new ListTag();
            group.intersecting.forEach((key, value) -> {
                CompoundTag pair = new CompoundTag();
                pair.putUUID("Key", key);
                pair.putUUID("Value", value);
                intersecting.add(pair);
            });
            tag.put("Intersecting", intersecting);
            groups.add(tag);
        }
        nbt.put("SignalBlocks", groups);
        dimensions.write(nbt);
        return nbt;
    }

    /** Each node with its place, net id and normal; each directed edge by its nodes' indices. */
    private static CompoundTag writeGraph(TrackGraph graph, HolderLookup.Provider registries, DimensionPalette dimensions) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", graph.id);
        List<TrackNode> nodes = new ArrayList<>();
        for (TrackNodeLocation location : graph.getNodes())
            nodes.add(graph.locateNode(location));
        ListTag nodeList = new ListTag();
        ListTag edgeList = new ListTag();
        for (TrackNode node : nodes) {
            TrackNodeLocation location = node.getLocation();
            CompoundTag n = new CompoundTag();
            n.putIntArray("Pos", new int[] {location.getX(), location.getY(), location.getZ(), dimensions.encode(location.dimension)});
            n.putInt("NetId", node.getNetId());
            n.put("Normal", writeVec(node.getNormal()));
            nodeList.add(n);
            for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node).entrySet()) {
                TrackEdge edge = entry.getValue();
                CompoundTag e = new CompoundTag();
                e.putInt("From", nodes.indexOf(node));
                e.putInt("To", nodes.indexOf(entry.getKey()));
                if (edge.getTrackMaterial() != null)
                    e.putString("Material", edge.getTrackMaterial().id.toString());
                if (edge.isTurn())
                    e.put("Turn", edge.getTurn().write(BlockPos.ZERO));
                // Only the edge's single signal group is kept here, whereas Create also saves the
                // rest of the edge data, such as the points along the edge and its crossings.
                if (edge.getEdgeData().singleSignalGroup != null)
                    e.putUUID("Group", edge.getEdgeData().singleSignalGroup);
                edgeList.add(e);
            }
        }
        tag.put("Nodes", nodeList);
        tag.put("Edges", edgeList);
        // Only these three kinds are written here, whereas Create's graphs save every kind of edge
        // point they hold.
        POINTS.forEach((key, type) -> {
            ListTag points = new ListTag();
            for (TrackEdgePoint point : graph.getPoints(type)) {
                CompoundTag p = new CompoundTag();
                point.write(p, registries, dimensions);
                points.add(p);
            }
            tag.put(key, points);
        });
        return tag;
    }

    /**
     * Fills the railway with the saved graphs and signal groups. Points join their graph as placed
     * ones do; the signal groups they are given on the way are then set back to the saved ones.
     */
    private static RailwaySavedData read(CompoundTag nbt, HolderLookup.Provider registries) {
        DimensionPalette dimensions = DimensionPalette.read(nbt);
        ListTag graphs = nbt.getList("Graphs", Tag.TAG_COMPOUND);
        for (int g = 0; g < graphs.size(); g++) {
            CompoundTag tag = graphs.getCompound(g);
            TrackGraph graph = new TrackGraph(tag.getUUID("Id"));
            List<TrackNode> nodes = new ArrayList<>();
            ListTag nodeList = tag.getList("Nodes", Tag.TAG_COMPOUND);
            for (int i = 0; i < nodeList.size(); i++) {
                CompoundTag n = nodeList.getCompound(i);
                int[] pos = n.getIntArray("Pos");
                TrackNodeLocation location = new TrackNodeLocation(pos[0] / 2.0, pos[1] / 2.0, pos[2] / 2.0).in(dimensions.decode(pos[3]));
                nodes.add(graph.addNode(location, n.getInt("NetId"), readVec(n.getList("Normal", Tag.TAG_DOUBLE))));
            }
            Map<TrackEdge, UUID> edgeGroups = new HashMap<>();
            ListTag edgeList = tag.getList("Edges", Tag.TAG_COMPOUND);
            for (int i = 0; i < edgeList.size(); i++) {
                CompoundTag e = edgeList.getCompound(i);
                TrackNode from = nodes.get(e.getInt("From"));
                TrackNode to = nodes.get(e.getInt("To"));
                TrackMaterial material = e.contains("Material") ? TrackMaterial.fromId(ResourceLocation.parse(e.getString("Material"))) : null;
                BezierConnection turn = e.contains("Turn") ? new BezierConnection(e.getCompound("Turn"), BlockPos.ZERO) : null;
                TrackEdge edge = new TrackEdge(from, to, turn, material);
                graph.putConnection(from, to, edge);
                edgeGroups.put(edge, e.hasUUID("Group") ? e.getUUID("Group") : null);
            }
            Map<SignalBoundary, Couple<UUID>> boundaryGroups = new HashMap<>();
            POINTS.forEach((key, type) -> addPoints(graph, type, tag.getList(key, Tag.TAG_COMPOUND), registries, dimensions, boundaryGroups));
            edgeGroups.forEach((edge, group) -> edge.getEdgeData().singleSignalGroup = group);
            boundaryGroups.forEach((boundary, groups) -> boundary.groups = groups);
            Create.RAILWAYS.trackNetworks.put(graph.id, graph);
        }
        Map<UUID, SignalEdgeGroup> saved = new LinkedHashMap<>();
        ListTag groups = nbt.getList("SignalBlocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < groups.size(); i++) {
            CompoundTag tag = groups.getCompound(i);
            SignalEdgeGroup group = new SignalEdgeGroup();
            group.id = tag.getUUID("Id");
            group.color = EdgeGroupColor.valueOf(tag.getString("Color"));
            ListTag intersecting = tag.getList("Intersecting", Tag.TAG_COMPOUND);
            for (int j = 0; j < intersecting.size(); j++)
                group.intersecting.put(intersecting.getCompound(j).getUUID("Key"), intersecting.getCompound(j).getUUID("Value"));
            saved.put(group.id, group);
        }
        Create.RAILWAYS.signalEdgeGroups.clear();
        Create.RAILWAYS.signalEdgeGroups.putAll(saved);
        return new RailwaySavedData();
    }

    private static <T extends TrackEdgePoint> void addPoints(TrackGraph graph, EdgePointType<T> type, ListTag points,
                                                             HolderLookup.Provider registries, DimensionPalette dimensions,
                                                             Map<SignalBoundary, Couple<UUID>> boundaryGroups) {
        for (int i = 0; i < points.size(); i++) {
            T point = type.create();
            point.read(points.getCompound(i), registries, false, dimensions);
            if (point instanceof SignalBoundary boundary)
                boundaryGroups.put(boundary, Couple.create(boundary.groups.getFirst(), boundary.groups.getSecond()));
            graph.addPoint(type, point);
        }
    }

    private static ListTag writeVec(Vec3 v) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(v.x));
        list.add(DoubleTag.valueOf(v.y));
        list.add(DoubleTag.valueOf(v.z));
        return list;
    }

    private static Vec3 readVec(ListTag list) {
        return new Vec3(list.getDouble(0), list.getDouble(1), list.getDouble(2));
    }
}
