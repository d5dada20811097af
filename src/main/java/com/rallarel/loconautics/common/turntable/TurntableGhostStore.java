/*
 * Stores the ghost registry as SavedData on the overworld's data storage. Saving serializes every
 * ghost that TurntableGhosts currently holds. Loading only keeps the raw compound tags in the
 * loaded list, which TurntableGhosts reads and then clears when the server starts.
 */
package com.rallarel.loconautics.common.turntable;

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
 * Persists the ghost registry across saves, stored on the overworld.
 */
public final class TurntableGhostStore extends SavedData {
    /**
     * The key under which the data storage keeps this store.
     */
    private static final String DATA_NAME = "loconautics_turntable_ghosts";

    /* read back for the server to adopt at ServerStarted */
    private final List<CompoundTag> loaded = new ArrayList<>();

    public static TurntableGhostStore get(MinecraftServer server) {
        // Ghosts from every dimension are kept in this one overworld store.
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // Returns the cached store, or the one loaded from disk, or a new empty store; the null
        // argument is the data fix type.
        return storage.computeIfAbsent(new SavedData.Factory<>(
                TurntableGhostStore::new, TurntableGhostStore::load, null), DATA_NAME);
    }

    List<CompoundTag> loaded() { return this.loaded; }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Written from the live ghost map, not from the loaded list.
        for (GhostTurntable ghost : TurntableGhosts.all()) list.add(ghost.write());
        tag.put("Ghosts", list);
        return tag;
    }

    private static TurntableGhostStore load(CompoundTag tag, HolderLookup.Provider registries) {
        TurntableGhostStore store = new TurntableGhostStore();
        ListTag list = tag.getList("Ghosts", Tag.TAG_COMPOUND);
        // Tags are held unparsed until onServerStarted turns them into ghosts.
        for (int i = 0; i < list.size(); i++) store.loaded.add(list.getCompound(i));
        return store;
    }
}
