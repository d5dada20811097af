// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap, sub-levels stored away under world chunks.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

public class SubLevelHoldingChunkMap {
    /** Everything ever stored, by chunk: one storage (index 0) holding a list of sub-levels. */
    public class Storage {
        private final Map<ChunkPos, List<SubLevelData>> saved = new HashMap<>();

        @Nullable
        public SubLevelData attemptLoadSubLevel(ChunkPos chunkPos, GlobalSavedSubLevelPointer.Local local) {
            List<SubLevelData> list = this.saved.get(chunkPos);
            if (list == null || local.storageIndex() != 0 || local.subLevelIndex() < 0 || local.subLevelIndex() >= list.size()) return null;
            return list.get(local.subLevelIndex());
        }

        GlobalSavedSubLevelPointer save(ChunkPos chunkPos, SubLevelData data) {
            List<SubLevelData> list = this.saved.computeIfAbsent(chunkPos, c -> new ArrayList<>());
            list.add(data);
            return new GlobalSavedSubLevelPointer(chunkPos, (short) 0, (short) (list.size() - 1));
        }
    }

    private final ServerSubLevelContainer container;
    private final Long2ObjectMap<SubLevelHoldingChunk> loadedHoldingChunks = new Long2ObjectOpenHashMap<>();
    private final Storage storage = new Storage();

    public SubLevelHoldingChunkMap(ServerSubLevelContainer container) {
        this.container = container;
    }

    public Storage getStorage() {
        return this.storage;
    }

    @Nullable
    public HoldingSubLevel getHoldingSubLevel(UUID id) {
        for (SubLevelHoldingChunk chunk : this.loadedHoldingChunks.values()) {
            for (HoldingSubLevel held : chunk.getLoadedHoldingSubLevels()) {
                if (held.data().uuid().equals(id)) return held;
            }
        }
        return null;
    }

    /** Stores the sub-level under the chunk and takes it out of the level (reason UNLOADED). */
    public void moveToUnloaded(ServerSubLevel subLevel, ChunkPos chunkPos) {
        if (subLevel.isRemoved()) return;
        SubLevelData data = SubLevelSerializer.toData(subLevel, List.of());
        GlobalSavedSubLevelPointer pointer = this.storage.save(chunkPos, data);
        subLevel.setLastSerializationPointer(pointer);
        this.loadedHoldingChunks.computeIfAbsent(chunkPos.toLong(), k -> new SubLevelHoldingChunk(chunkPos)).add(new HoldingSubLevel(data, pointer));
        subLevel.getPlot().destroyAllBlocks();
        this.container.removeSubLevel(subLevel, SubLevelRemovalReason.UNLOADED);
    }

    /** Each tick, the stored sub-levels that may come back are loaded again. */
    public void tick() {
        for (SubLevelHoldingChunk chunk : new ArrayList<>(this.loadedHoldingChunks.values())) {
            for (HoldingSubLevel held : chunk.collectReadySubLevels(this.container.getLevel())) {
                this.snatchAndLoad(held.pointer(), held.data().uuid());
            }
        }
    }

    /** Brings back the stored sub-level with the id from the pointer's chunk, if it is held there. */
    @Nullable
    public ServerSubLevel snatchAndLoad(GlobalSavedSubLevelPointer pointer, UUID id) {
        SubLevelHoldingChunk chunk = this.loadedHoldingChunks.get(pointer.chunkPos().toLong());
        if (chunk == null) return null;
        for (HoldingSubLevel held : new ArrayList<>(chunk.getLoadedHoldingSubLevels())) {
            if (!held.data().uuid().equals(id)) continue;
            chunk.remove(held);
            if (chunk.getLoadedHoldingSubLevels().isEmpty()) this.loadedHoldingChunks.remove(pointer.chunkPos().toLong());
            ServerSubLevel loaded = SubLevelSerializer.fullyLoad(this.container.getLevel(), held.data());
            if (loaded != null) loaded.setLastSerializationPointer(held.pointer());
            return loaded;
        }
        return null;
    }
}
