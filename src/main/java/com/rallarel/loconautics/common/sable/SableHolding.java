package com.rallarel.loconautics.common.sable;

import com.rallarel.loconautics.mixin.sable.SubLevelHoldingChunkMapAccessor;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/** Reads which holding chunk Sable files a sub-level under. */
public final class SableHolding {

	private SableHolding() {}

	/**
	 * Find the loaded holding chunk that holds the sub-level {@code subId}.
	 * Returns null when no loaded holding chunk holds it.
	 */
	@Nullable
	public static ChunkPos filedUnder(SubLevelHoldingChunkMap map, UUID subId) {
		// Only loaded holding chunks are scanned, so a sub-level filed in an unloaded chunk yields
		// null. Each call walks every loaded chunk and its sub-levels.
		for (SubLevelHoldingChunk chunk : ((SubLevelHoldingChunkMapAccessor) map)
				.loconautics$loadedHoldingChunks().values()) {
			for (HoldingSubLevel held : chunk.getLoadedHoldingSubLevels()) {
				if (held.data().uuid().equals(subId)) {
					// The first chunk found wins, in the map's value iteration order.
					return chunk.getChunkPos();
				}
			}
		}
		return null;
	}
}
