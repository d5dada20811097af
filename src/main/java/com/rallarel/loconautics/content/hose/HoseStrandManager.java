/*
 * One hose strand store per server, kept in the overworld's data storage under a fixed name, so
 * strands in every dimension share it and each strand records its own dimension. The first get
 * either creates the store empty or loads it from the saved file, and later calls return that
 * instance. This subclass supplies only the id, serialisation and load hooks to the generic
 * StrandManager.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.common.strand.StrandManager;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

/** Server-side store of hose strands, saved in its own data file on the overworld. */
public final class HoseStrandManager extends StrandManager<HoseStrand> {
	private static final String DATA_NAME = "loconautics_hose_strands";

	public static HoseStrandManager get(MinecraftServer server) {
		DimensionDataStorage storage = server.overworld().getDataStorage();
		return storage.computeIfAbsent(
				new SavedData.Factory<>(HoseStrandManager::new, HoseStrandManager::load, null), DATA_NAME);
	}

	/** The server's hose store, or null on the client (and when no server is up). */
	@Nullable
	public static HoseStrandManager get(Level level) {
		// Callers treat null as having no strands, so client-side lookups resolve nothing.
		if (level.isClientSide || level.getServer() == null) return null;
		return get(level.getServer());
	}

	@Override
	protected UUID idOf(HoseStrand strand) {
		return strand.id;
	}

	@Override
	protected CompoundTag toNbt(HoseStrand strand) {
		return strand.toNbt();
	}

	private static HoseStrandManager load(CompoundTag tag, HolderLookup.Provider registries) {
		HoseStrandManager m = new HoseStrandManager();
		loadInto(m, tag, HoseStrand::fromNbt);
		return m;
	}
}
