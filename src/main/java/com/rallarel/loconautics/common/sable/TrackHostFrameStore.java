package com.rallarel.loconautics.common.sable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * The world-saved half of the host frames: writes the frames of unloaded hosts
 * with the overworld, and holds those read back until the server has started.
 */
public final class TrackHostFrameStore extends SavedData {
    /**
     * The file name under the overworld's data storage.
     */
    private static final String DATA_NAME = "loconautics_track_host_frames";

    private final List<TrackHostFrames.Frame> loaded = new ArrayList<>();

    public static TrackHostFrameStore get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // Reads the file if there is one, otherwise starts empty.
        return storage.computeIfAbsent(new SavedData.Factory<>(
                TrackHostFrameStore::new, TrackHostFrameStore::load, null), DATA_NAME);
    }

    /** The frames read off the disk, for {@link TrackHostFrameSync} to restore. */
    List<TrackHostFrames.Frame> loaded() {
        // The live list; TrackHostFrameSync clears it once the frames are restored.
        return loaded;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Writes the runtime set as it stands when saved, not the list read at load.
        for (TrackHostFrames.Frame frame : TrackHostFrames.unloaded()) {
            list.add(frame.write());
        }
        tag.put("Frames", list);
        return tag;
    }

    private static TrackHostFrameStore load(CompoundTag tag, HolderLookup.Provider registries) {
        TrackHostFrameStore store = new TrackHostFrameStore();
        ListTag list = tag.getList("Frames", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            TrackHostFrames.Frame frame = TrackHostFrames.read(list.getCompound(i));
            // Entries that read back as null are dropped.
            if (frame != null) {
                store.loaded.add(frame);
            }
        }
        return store;
    }
}
