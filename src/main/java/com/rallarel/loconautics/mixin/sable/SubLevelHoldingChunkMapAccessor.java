/*
 * Gives read access to the private loadedHoldingChunks map inside Sable's holding chunk map.
 */
package com.rallarel.loconautics.mixin.sable;

import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * read access to the holding chunk map's loaded holding chunks.
 */
@Mixin(value = SubLevelHoldingChunkMap.class, remap = false)
public interface SubLevelHoldingChunkMapAccessor {
    /**
     * The getter body is generated by Mixin at load time; callers receive the map the field holds,
     * keyed by primitive long.
     */
    @Accessor("loadedHoldingChunks")
    Long2ObjectMap<SubLevelHoldingChunk> loconautics$loadedHoldingChunks();
}
