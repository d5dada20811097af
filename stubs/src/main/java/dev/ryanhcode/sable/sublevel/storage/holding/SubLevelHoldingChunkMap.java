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
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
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

    /** Reads back the sub-levels a stopped server left stored in the level's folder, their grid slots reserved. */
    public SubLevelHoldingChunkMap(ServerSubLevelContainer container) {
        this.container = container;
        Path file = this.file();
        if (!Files.exists(file)) return;
        try {
            for (Tag raw : NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("SubLevels", Tag.TAG_COMPOUND)) {
                CompoundTag held = (CompoundTag) raw;
                SubLevelData data = SubLevelSerializer.fromData(held.getCompound("Data"));
                // Its grid slot stays reserved for it, as before the stop, so no new sub-level takes its plot.
                CompoundTag plot = data.fullTag().getCompound("plot");
                container.getOccupancy().set(container.getIndex(plot.getInt("plot_x"), plot.getInt("plot_z")));
                this.hold(new ChunkPos(held.getLong("Chunk")), data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read stored sub-levels " + file, e);
        }
    }

    private Path file() {
        return this.container.getLevel().getLevelFolder().resolve("sable").resolve("sub_levels.dat");
    }

    /** Writes the stored sub-levels in plain NBT under the level's folder, each with the chunk it is held under. */
    public void save() {
        ListTag list = new ListTag();
        for (SubLevelHoldingChunk chunk : this.loadedHoldingChunks.values()) {
            for (HoldingSubLevel held : chunk.getLoadedHoldingSubLevels()) {
                CompoundTag tag = new CompoundTag();
                tag.putLong("Chunk", chunk.getChunkPos().toLong());
                tag.put("Data", held.data().fullTag());
                list.add(tag);
            }
        }
        CompoundTag root = new CompoundTag();
        root.put("SubLevels", list);
        Path file = this.file();
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write stored sub-levels " + file, e);
        }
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

    /**
     * Stores the sub-level under the chunk and takes it out of the level (reason UNLOADED), as a chunk unloads: its block
     * entities unload and its blocks go with no block's removal or neighbour update (Create's graph keeps its track).
     */
    public void moveToUnloaded(ServerSubLevel subLevel, ChunkPos chunkPos) {
        if (subLevel.isRemoved()) return;
        subLevel.setLastSerializationPointer(this.hold(chunkPos, SubLevelSerializer.toData(subLevel, List.of())));
        subLevel.getPlot().unloadAllBlocks();
        this.container.removeSubLevel(subLevel, SubLevelRemovalReason.UNLOADED);
    }

    private GlobalSavedSubLevelPointer hold(ChunkPos chunkPos, SubLevelData data) {
        GlobalSavedSubLevelPointer pointer = this.storage.save(chunkPos, data);
        this.loadedHoldingChunks.computeIfAbsent(chunkPos.toLong(), k -> new SubLevelHoldingChunk(chunkPos)).add(new HoldingSubLevel(data, pointer));
        return pointer;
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
