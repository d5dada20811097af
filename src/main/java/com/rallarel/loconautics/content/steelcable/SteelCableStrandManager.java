package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.common.strand.StrandManager;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * All live steel cable strands on the server, saved with the overworld's data.
 *
 * NBT I/O lives in {@link StrandManager}; teardown that needs a live level
 * flows through {@link SteelCableStrandDriver}, not here.
 */
public final class SteelCableStrandManager extends StrandManager<SteelCableStrand> {

    private static final String DATA_NAME = "loconautics_steel_cable_strands";

    /**
     * Kept in the overworld's data storage, so one manager serves every dimension. It starts empty
     * when nothing is saved yet.
     */
    public static SteelCableStrandManager get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                SteelCableStrandManager::new, SteelCableStrandManager::load, null), DATA_NAME);
    }

    @Nullable
    public static SteelCableStrandManager get(Level level) {
        // Null on the client and when the level has no server, so callers must check.
        return level.isClientSide || level.getServer() == null ? null : get(level.getServer());
    }

    @Override protected UUID idOf(SteelCableStrand s) { return s.id; }
    @Override protected CompoundTag toNbt(SteelCableStrand s) { return s.toNbt(); }

    /**
     * The registries argument goes unused; each strand is parsed by SteelCableStrand.fromNbt.
     */
    private static SteelCableStrandManager load(CompoundTag tag, HolderLookup.Provider registries) {
        SteelCableStrandManager m = new SteelCableStrandManager();
        StrandManager.loadInto(m, tag, SteelCableStrand::fromNbt);
        return m;
    }
}
