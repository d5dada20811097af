/*
 * Keeps the server's screw-link strands in one saved-data record stored with the overworld, so
 * strands from every dimension share a single collection. get(server) fetches that record, or has
 * the data storage create an empty one or decode a saved one through load. get(level) returns null
 * on a client level or when no server is present, so callers must check the result.
 */
package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.common.strand.StrandManager;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Server-wide screw-link strands, persisted in the overworld's data storage. */
public final class ScrewLinkStrandManager extends StrandManager<ScrewLinkStrand> {
    private static final String DATA_NAME = "loconautics_screw_link_strands";

    public static ScrewLinkStrandManager get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ScrewLinkStrandManager::new, ScrewLinkStrandManager::load, null), DATA_NAME);
    }

    @Nullable
    public static ScrewLinkStrandManager get(Level level) {
        return !level.isClientSide() && level.getServer() != null ? get(level.getServer()) : null;
    }

    /**
     * The base StrandManager uses this id as each strand's key, and toNbt below to write each
     * strand into the saved tag.
     */
    @Override
    protected UUID idOf(ScrewLinkStrand strand) {
        return strand.id;
    }

    @Override
    protected CompoundTag toNbt(ScrewLinkStrand strand) {
        return strand.toNbt();
    }

    /**
     * Starts from an empty manager and lets the inherited loadInto decode every saved entry with
     * ScrewLinkStrand.fromNbt.
     */
    private static ScrewLinkStrandManager load(CompoundTag tag, HolderLookup.Provider registries) {
        ScrewLinkStrandManager m = new ScrewLinkStrandManager();
        loadInto(m, tag, ScrewLinkStrand::fromNbt);
        return m;
    }
}
