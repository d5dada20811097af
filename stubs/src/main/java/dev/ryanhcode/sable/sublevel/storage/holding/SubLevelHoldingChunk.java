// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk, the sub-levels stored under one world chunk.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class SubLevelHoldingChunk {
    private final ChunkPos chunkPos;
    private final List<HoldingSubLevel> holding = new ArrayList<>();

    public SubLevelHoldingChunk(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getChunkPos() {
        return this.chunkPos;
    }

    public Collection<HoldingSubLevel> getLoadedHoldingSubLevels() {
        return Collections.unmodifiableList(this.holding);
    }

    void add(HoldingSubLevel held) {
        this.holding.add(held);
    }

    boolean remove(HoldingSubLevel held) {
        return this.holding.remove(held);
    }

    /** A stored sub-level may come back once the chunks under its box are loaded. */
    public static boolean canLoadSubLevel(ServerLevel level, SubLevelData data) {
        for (int cx = (int) Math.floor(data.bounds().minX()) >> 4; cx <= (int) Math.floor(data.bounds().maxX()) >> 4; cx++) {
            for (int cz = (int) Math.floor(data.bounds().minZ()) >> 4; cz <= (int) Math.floor(data.bounds().maxZ()) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    /** The stored sub-levels that may come back now. */
    public List<HoldingSubLevel> collectReadySubLevels(ServerLevel level) {
        List<HoldingSubLevel> ready = new ArrayList<>();
        for (HoldingSubLevel held : this.holding) {
            if (canLoadSubLevel(level, held.data())) ready.add(held);
        }
        return ready;
    }
}
