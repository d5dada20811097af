// Stand-in for Create: com.simibubi.create.content.trains.signal.TrackEdgePoint.
package com.simibubi.create.content.trains.signal;

import java.util.UUID;

import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Something placed on an edge (station, signal): the edge by its node locations and the distance from the first. */
public abstract class TrackEdgePoint {
    /**
     * Create's edge point also has hooks for block entities being added or removed, ticking and
     * removal; this stub keeps only the id and the location.
     */
    public UUID id;
    public Couple<TrackNodeLocation> edgeLocation;
    public double position;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setLocation(Couple<TrackNodeLocation> nodes, double position) {
        this.edgeLocation = nodes;
        this.position = position;
    }

    /** Distance of this point from node1 of the given edge, whichever way the edge runs. */
    public double getLocationOn(TrackEdge edge) {
        return isPrimary(edge.node1) ? edge.getLength() - position : position;
    }

    /** Whether the node is the second end of the edge the point was placed on. */
    public boolean isPrimary(TrackNode node1) {
        return edgeLocation.getSecond().equals(node1.getLocation());
    }

    public boolean canNavigateVia(TrackNode side) {
        return true;
    }

    /**
     * Create saves the edge as a list of two node tags under "Edge"; this stub writes a compound
     * with First and Second keys instead, so the tags do not match.
     */
    public void write(CompoundTag nbt, HolderLookup.Provider registries, DimensionPalette dimensions) {
        nbt.putUUID("Id", id);
        nbt.putDouble("Position", position);
        if (edgeLocation != null) {
            CompoundTag edge = new CompoundTag();
            writeNode(edge, "First", edgeLocation.getFirst(), dimensions);
            writeNode(edge, "Second", edgeLocation.getSecond(), dimensions);
            nbt.put("Edge", edge);
        }
    }

    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean migration, DimensionPalette dimensions) {
        id = nbt.getUUID("Id");
        position = nbt.getDouble("Position");
        if (nbt.contains("Edge")) {
            CompoundTag edge = nbt.getCompound("Edge");
            edgeLocation = Couple.create(readNode(edge.getCompound("First"), dimensions),
                readNode(edge.getCompound("Second"), dimensions));
        }
    }

    private static void writeNode(CompoundTag tag, String key, TrackNodeLocation node, DimensionPalette dimensions) {
        CompoundTag n = new CompoundTag();
        n.putInt("X", node.getX());
        n.putInt("Y", node.getY());
        n.putInt("Z", node.getZ());
        n.putInt("D", dimensions.encode(node.dimension));
        tag.put(key, n);
    }

    private static TrackNodeLocation readNode(CompoundTag n, DimensionPalette dimensions) {
        return new TrackNodeLocation(n.getInt("X") / 2.0, n.getInt("Y") / 2.0, n.getInt("Z") / 2.0)
            .in(dimensions.decode(n.getInt("D")));
    }
}
