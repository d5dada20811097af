/*
 * Gives Schedule one interface for reading and writing every instruction and condition: it saves
 * getId, a copy of getData and the first slotsTargeted items, and restores them through setData
 * and setItem.
 */
package com.rallarel.loconautics.content.schedule;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * What instructions and wait conditions share: a type id, the settings they keep in a compound tag
 * (the "Data" of Create's schedule item format) and, for the inputs that take a filter, item slots.
 */
public interface IScheduleInput {

    /** The type id the input is saved and looked up under in {@link Schedule}'s type lists. */
    ResourceLocation getId();

    /** The live settings tag; callers that only read or change a copy call {@code copy()} first. */
    CompoundTag getData();

    /** Replaces the settings as a whole, so keys missing from {@code data} read as their defaults. */
    void setData(HolderLookup.Provider registries, CompoundTag data);

    /** Item slots the input keeps (a cargo filter, for example); none unless an input says so. */
    default int slotsTargeted() {
        // Schedule reads and writes exactly this many slots, so an input that adds slots must also
        // override getItem and setItem.
        return 0;
    }

    /** The item in a slot, empty for inputs without slots. */
    default ItemStack getItem(int slot) {
        return ItemStack.EMPTY;
    }

    /** Puts an item into a slot; inputs without slots ignore it. */
    default void setItem(int slot, ItemStack stack) {
    }

    /** A text setting, "" when the key is missing. */
    default String textData(String key) {
        // Vanilla also gives "" when the key holds a non-text tag.
        return getData().getString(key);
    }

    /** A number setting, 0 when the key is missing. */
    default int intData(String key) {
        // Any numeric tag is read as an int; a non-number under the key also gives 0.
        return getData().getInt(key);
    }
}
