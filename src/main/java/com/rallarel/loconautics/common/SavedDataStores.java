package com.rallarel.loconautics.common;

import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;

/**
 * Shared helpers for {@link SavedData} stores.
 */
public final class SavedDataStores {

    private SavedDataStores() {
    }

    /**
     * Drop {@code key} and dirty the store, only when it was present, so a no-op
     * removal does not mark the store changed.
     */
    public static <K, V> void remove(SavedData store, Map<K, V> entries, K key) {
        // A key mapped to a null value is removed without dirtying the store.
        if (entries.remove(key) != null) {
            store.setDirty();
        }
    }
}
