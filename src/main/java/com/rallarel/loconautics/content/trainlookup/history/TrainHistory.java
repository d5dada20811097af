package com.rallarel.loconautics.content.trainlookup.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * ❖ Permanent server-wide audit log of train actions ❖
 *
 * <p>One {@link SavedData} on the overworld storage holds every entry. In-memory
 * indexes by train UUID and actor UUID back the two lookup modes.
 */
public final class TrainHistory extends SavedData {

    /**
     * File name in the overworld data storage. Changing it leaves the existing log unread.
     */
    private static final String DATA_NAME = "loconautics_train_history";

    /**
     * entries keeps global recording order and is the only list saved. The two maps are rebuilt
     * from it on load and hold the same entry objects.
     */
    private final List<HistoryEntry> entries = new ArrayList<>();
    private final Map<UUID, List<HistoryEntry>> byTrain = new HashMap<>();
    private final Map<UUID, List<HistoryEntry>> byActor = new HashMap<>();

    /** The server-wide history, loaded on first access. */
    public static TrainHistory get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // Loads from disk or builds an empty history on the first call. Later calls return the
        // cached instance.
        return storage.computeIfAbsent(
            new SavedData.Factory<>(TrainHistory::new, TrainHistory::load, null), DATA_NAME);
    }

    /** Appends an entry (`null` ignored) and marks the data dirty. */
    public void record(HistoryEntry entry) {
        if (entry == null) return;
        this.index(entry);
        // Without setDirty the entry would be lost, because SavedData only writes data marked
        // dirty.
        this.setDirty();
    }

    /** Read-only view of one train's entries in recording order, empty when none. */
    public List<HistoryEntry> forTrain(UUID trainId) {
        // The view is live, so later record calls show up in it. An id with no entries gets an
        // empty list that does not update.
        return Collections.unmodifiableList(this.byTrain.getOrDefault(trainId, List.of()));
    }

    /** Read-only view of one operator's entries in recording order, empty when none. */
    public List<HistoryEntry> forPlayer(UUID actorId) {
        return Collections.unmodifiableList(this.byActor.getOrDefault(actorId, List.of()));
    }

    private void index(HistoryEntry entry) {
        this.entries.add(entry);
        this.byTrain.computeIfAbsent(entry.trainUUID(), k -> new ArrayList<>()).add(entry);
        this.byActor.computeIfAbsent(entry.actorUUID(), k -> new ArrayList<>()).add(entry);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (HistoryEntry entry : this.entries) {
            list.add(entry.save());
        }
        tag.put("Entries", list);
        return tag;
    }

    /**
     * Entries that fail to parse are skipped, and the next save rewrites the list without them.
     */
    private static TrainHistory load(CompoundTag tag, HolderLookup.Provider registries) {
        TrainHistory history = new TrainHistory();
        ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            HistoryEntry entry = HistoryEntry.load(list.getCompound(i));
            // index rather than record, so loading does not mark the data dirty.
            if (entry != null) history.index(entry);
        }
        return history;
    }
}
