/*
 * Keeps, for one level, a map from chunk key to a set of packed block positions and persists it
 * through the level's data storage. `replace` overwrites one chunk's set and `add` merges into it,
 * and each marks the data dirty only when the map changed. Saving writes a version and a list of
 * chunk records, and loading drops everything when the version differs.
 */
package com.rallarel.loconautics.trainphysics.spacing;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** A per-level saved record of blocked track cells, grouped by chunk. */
final class GhostObstacleStore extends SavedData {
    /**
     * Data saved under any other version loads as an empty store.
     */
    private static final int VERSION = 2;
    private static final String DATA_NAME = "loconautics_ghost_obstacles";
    private static final SavedData.Factory<GhostObstacleStore> FACTORY =
            new SavedData.Factory<>(GhostObstacleStore::new, GhostObstacleStore::load, null);

    private final Long2ObjectMap<LongSet> cells = new Long2ObjectOpenHashMap<>();

    static GhostObstacleStore get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    boolean isEmpty() {
        return cells.isEmpty();
    }

    boolean has(long chunk, long cell) {
        var set = cells.get(chunk);
        return set != null && set.contains(cell);
    }

    void replace(long chunk, LongSet found) {
        // A null or empty set removes the chunk, so `isEmpty` reflects only chunks with cells.
        // Otherwise the given set itself becomes the stored one, so callers must not change it
        // afterwards.
        var old = found == null || found.isEmpty() ? cells.remove(chunk) : cells.put(chunk, found);
        // Replacing nothing with nothing is not a change and does not trigger a save.
        if (old != null || (found != null && !found.isEmpty())) {
            setDirty();
        }
    }

    void add(long chunk, LongSet found) {
        // `addAll` reports true only when at least one new cell was added.
        if (cells.computeIfAbsent(chunk, ignored -> new LongOpenHashSet()).addAll(found)) {
            setDirty();
        }
    }

    int size(long chunk) {
        var set = cells.get(chunk);
        return set == null ? 0 : set.size();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var entry : cells.long2ObjectEntrySet()) {
            var record = new CompoundTag();
            record.putLong("Chunk", entry.getLongKey());
            record.putLongArray("Cells", entry.getValue().toLongArray());
            list.add(record);
        }
        tag.putInt("Version", VERSION);
        tag.put("Chunks", list);
        return tag;
    }

    private static GhostObstacleStore load(CompoundTag tag, HolderLookup.Provider registries) {
        var store = new GhostObstacleStore();
        // `getInt` yields 0 for a missing key, so a tag without a version also loads empty.
        if (tag.getInt("Version") != VERSION) {
            return store;
        }
        for (var raw : tag.getList("Chunks", Tag.TAG_COMPOUND)) {
            var record = (CompoundTag) raw;
            store.cells.put(record.getLong("Chunk"), new LongOpenHashSet(record.getLongArray("Cells")));
        }
        return store;
    }
}
