// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackNodeLocation.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A track node position in half-block units (coordinates times two) in one dimension. */
public class TrackNodeLocation extends Vec3i {
    public ResourceKey<Level> dimension;

    public TrackNodeLocation(Vec3 location) {
        this(location.x, location.y, location.z);
    }

    public TrackNodeLocation(double x, double y, double z) {
        super((int) Math.round(x * 2), (int) Math.floor(y * 2), (int) Math.round(z * 2));
    }

    public TrackNodeLocation in(Level level) {
        return in(level.dimension());
    }

    public TrackNodeLocation in(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public Vec3 getLocation() {
        return new Vec3(getX() / 2.0, getY() / 2.0, getZ() / 2.0);
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    /** The block positions around this node that may hold its track. */
    public Collection<BlockPos> allAdjacent() {
        List<BlockPos> out = new ArrayList<>();
        Vec3 v = getLocation();
        double step = 1 / 16.0;
        for (int dx = -1; dx <= 1; dx += 2)
            for (int dy = -1; dy <= 0; dy++)
                for (int dz = -1; dz <= 1; dz += 2) {
                    BlockPos pos = BlockPos.containing(v.x + dx * step, v.y + dy, v.z + dz * step);
                    if (!out.contains(pos))
                        out.add(pos);
                }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackNodeLocation other && super.equals(other)
            && Objects.equals(dimension, other.dimension);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(dimension);
    }

    /** A node location found while walking track, with the facts the walk learned about it. */
    public static class DiscoveredLocation extends TrackNodeLocation {
        /**
         * Keeps only the location and dimension in this stub, while Create's DiscoveredLocation
         * also carries what the walk found, such as a turn and whether a node must be forced
         * there.
         */
        public DiscoveredLocation(Level level, Vec3 location) {
            super(location);
            if (level != null)
                in(level);
        }
    }
}
