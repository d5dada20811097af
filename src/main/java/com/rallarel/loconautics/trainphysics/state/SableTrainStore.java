/*
 * Persists one NBT record per train as world saved data on the overworld. put and remove change an
 * insertion-ordered map and mark the store dirty, so the game's save writes it through save. Each
 * record goes under its id's string form in a "Trains" compound, and load parses it back. Callers
 * reach the single shared instance through get.
 */
package com.rallarel.loconautics.trainphysics.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * The world-saved record of every Sable train, keyed by train id. Written by
 * {@link SableTrainPersistence}; the lookup commands read the records as they stand.
 *
 * <p>A record holds at least {@code Car} (with the car's {@code SubLevel}), {@code Dimension},
 * {@code LastPos} and {@code Derailed}, and {@code Name} when the train has one.
 */
public final class SableTrainStore extends SavedData {

    private static final String DATA_NAME = "loconautics_sable_trains";

    /**
     * Insertion order is kept, so save writes records in the order they were first put; replacing
     * a record keeps its place.
     */
    private final Map<UUID, CompoundTag> records = new LinkedHashMap<>();

    public static SableTrainStore get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // Kept on the overworld's storage, so one store holds the trains of every dimension.
        return storage.computeIfAbsent(new SavedData.Factory<>(SableTrainStore::new,
                SableTrainStore::load, null), DATA_NAME);
    }

    /** Every saved record, read-only and live; callers copy a record before changing it. */
    public Map<UUID, CompoundTag> records() {
        return Collections.unmodifiableMap(records);
    }

    /** Stores a copy of the record, replacing the train's previous one. */
    void put(UUID trainId, CompoundTag record) {
        // The copy keeps later edits to the caller's tag out of the stored record; setDirty makes
        // the storage write it at the next save.
        records.put(trainId, record.copy());
        setDirty();
    }

    /** Drops the train's record; the store is marked dirty only when there was one. */
    void remove(UUID trainId) {
        if (records.remove(trainId) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag trains = new CompoundTag();
        for (Map.Entry<UUID, CompoundTag> e : records.entrySet()) {
            // Keys are UUID strings, parsed back by load.
            trains.put(e.getKey().toString(), e.getValue().copy());
        }
        tag.put("Trains", trains);
        return tag;
    }

    private static SableTrainStore load(CompoundTag tag, HolderLookup.Provider registries) {
        SableTrainStore store = new SableTrainStore();
        // getCompound gives an empty compound when the key is absent, so data with no "Trains"
        // entry loads as an empty store.
        CompoundTag trains = tag.getCompound("Trains");
        for (String key : trains.getAllKeys()) {
            // A key that is not a UUID is dropped rather than failing the whole load.
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // The loaded compound is kept as is; from here on only this store holds it.
            store.records.put(id, trains.getCompound(key));
        }
        return store;
    }
}
