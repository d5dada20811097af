// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.LevelPlot, the square of chunks in its level that holds one sub-level's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

public class LevelPlot {
    /** Height of the plot's centre block. */
    private static final int CENTER_Y = 64;

    /** The plot's cell in the level's plot grid (absolute, in plots). */
    public final ChunkPos plotPos;
    private final SubLevelContainer container;
    private final int logSize;
    private final Map<ChunkPos, PlotChunkHolder> loadedChunks = new LinkedHashMap<>();
    private boolean empty = true;
    private int minX, minY, minZ, maxX, maxY, maxZ;

    public LevelPlot(SubLevelContainer container, ChunkPos plotPos, int logSize) {
        this.container = container;
        this.plotPos = plotPos;
        this.logSize = logSize;
    }

    public ChunkPos getChunkMin() {
        return new ChunkPos(this.plotPos.x << this.logSize, this.plotPos.z << this.logSize);
    }

    public ChunkPos getChunkMax() {
        return new ChunkPos(((this.plotPos.x + 1) << this.logSize) - 1, ((this.plotPos.z + 1) << this.logSize) - 1);
    }

    public ChunkPos getCenterChunk() {
        int half = 1 << Math.max(0, this.logSize - 1);
        return new ChunkPos((this.plotPos.x << this.logSize) + half, (this.plotPos.z << this.logSize) + half);
    }

    /** The block the plot is built around; a body's blocks are placed relative to it. */
    public BlockPos getCenterBlock() {
        ChunkPos center = this.getCenterChunk();
        return new BlockPos(center.getMinBlockX(), CENTER_Y, center.getMinBlockZ());
    }

    /** The box of the blocks placed in the plot; empty (volume 0) around the centre block while there are none. */
    public BoundingBox3ic getBoundingBox() {
        if (this.empty) {
            BlockPos c = this.getCenterBlock();
            return new BoundingBox3i(c.getX(), c.getY(), c.getZ(), c.getX() - 1, c.getY() - 1, c.getZ() - 1);
        }
        return new BoundingBox3i(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
    }

    /** Grows the block box to hold a block placed at pos, and keeps its chunk loaded. */
    public void expandBounds(BlockPos pos) {
        if (this.empty) {
            this.minX = this.maxX = pos.getX();
            this.minY = this.maxY = pos.getY();
            this.minZ = this.maxZ = pos.getZ();
            this.empty = false;
        } else {
            this.minX = Math.min(this.minX, pos.getX());
            this.minY = Math.min(this.minY, pos.getY());
            this.minZ = Math.min(this.minZ, pos.getZ());
            this.maxX = Math.max(this.maxX, pos.getX());
            this.maxY = Math.max(this.maxY, pos.getY());
            this.maxZ = Math.max(this.maxZ, pos.getZ());
        }
        this.loadChunk(new ChunkPos(pos));
    }

    /** Forgets the block box, as when the plot has been emptied. */
    public void clearBounds() {
        this.empty = true;
    }

    /** Holds the level's chunk at pos as part of this plot. */
    protected PlotChunkHolder loadChunk(ChunkPos pos) {
        return this.loadedChunks.computeIfAbsent(pos, p -> new PlotChunkHolder(this.container.getLevel().getChunk(p.x, p.z)));
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return Collections.unmodifiableCollection(this.loadedChunks.values());
    }

    /** The sub-level living in this plot. */
    @Nullable
    public SubLevel getSubLevel() {
        return this.container.getSubLevel(this.plotPos.x - this.container.getOrigin().x, this.plotPos.z - this.container.getOrigin().y);
    }
}
