/*
 * Keeps strands in a map keyed by the id each subclass extracts, and marks the saved data dirty on
 * create and touch so changes get written. Saving writes each strand through toNbt into a
 * "Strands" list, and loadInto reads that list back.
 */
package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.common.SavedDataStores;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Shared server-side saved store for strands, keyed by id.
 */
public abstract class StrandManager<T> extends SavedData {
	protected final Map<UUID, T> strands = new HashMap<>();

	protected abstract UUID idOf(T strand);
	protected abstract CompoundTag toNbt(T strand);

	public T create(T strand) {
		// A strand whose id is already present replaces the earlier entry.
		strands.put(idOf(strand), strand);
		setDirty();
		return strand;
	}

	public @Nullable T get(UUID id) {
		return id == null ? null : strands.get(id);
	}

	public Collection<T> all() {
		// This is a live view of the map, so edits to a strand in place are only saved after
		// touch().
		return strands.values();
	}

	public void remove(UUID id) {
		SavedDataStores.remove(this, strands, id);
	}

	public void touch() {
		setDirty();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (T s : strands.values()) list.add(toNbt(s));
		tag.put("Strands", list);
		return tag;
	}

	/** Loads saved NBT into a manager, using {@code fromNbt} to read each strand. */
	protected static <M extends StrandManager<T>, T> void loadInto(M manager, CompoundTag tag, Function<CompoundTag, T> fromNbt) {
		// 10 is the compound tag type, so entries of any other type are not read.
		ListTag list = tag.getList("Strands", 10);
		for (int i = 0; i < list.size(); i++) {
			T s = fromNbt.apply(list.getCompound(i));
			// This writes straight into the map without setDirty, so a freshly loaded store stays
			// clean until something changes.
			manager.strands.put(manager.idOf(s), s);
		}
	}
}
