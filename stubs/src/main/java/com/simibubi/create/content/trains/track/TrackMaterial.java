// Stand-in for Create: com.simibubi.create.content.trains.track.TrackMaterial.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A track material (andesite, ...): its id and the kind of track it makes. */
public class TrackMaterial {
    public static final List<TrackMaterial> ALL = new ArrayList<>();
    public static final TrackMaterial ANDESITE =
        new TrackMaterial(ResourceLocation.fromNamespaceAndPath("create", "andesite"), TrackType.STANDARD);

    /**
     * This stub holds only an id and a track type, while Create's materials also carry their track
     * block and rendering data.
     */
    public final ResourceLocation id;
    public final TrackType trackType;

    public TrackMaterial(ResourceLocation id, TrackType trackType) {
        this.id = id;
        this.trackType = trackType;
        ALL.add(this);
    }

    public static TrackMaterial fromId(ResourceLocation id) {
        for (TrackMaterial material : ALL)
            if (material.id.equals(id))
                return material;
        return ANDESITE;
    }

    /** A kind of track; bogeys say which kinds they can ride on. */
    public static class TrackType {
        public static final TrackType STANDARD = new TrackType(ResourceLocation.fromNamespaceAndPath("create", "standard"));

        public final ResourceLocation id;

        public TrackType(ResourceLocation id) {
            this.id = id;
        }
    }
}
