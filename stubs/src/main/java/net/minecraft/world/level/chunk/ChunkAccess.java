// Stand-in for Minecraft: net.minecraft.world.level.chunk.ChunkAccess.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import org.jetbrains.annotations.Nullable;

/** A column of sections with its block entities and heightmaps. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // Minecraft's ChunkAccess leaves block reads and writes to its subclasses, while this stub
        // serves both from its one section array.
        return sections[getSectionIndex(pos.getY())].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Stores the state; answers the state it replaced, or null when nothing changed. */
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        // Only the section and the heightmaps change here, while Minecraft's LevelChunk also runs
        // the blocks' remove and place hooks and updates block entities.
        BlockState old = sections[getSectionIndex(pos.getY())].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) {
            return null;
        }
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        }
        return old;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** Keeps block entity data (with its x, y, z) to be loaded once the block entity exists. */
    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag);
    }

    /** Takes the data kept for the position, if any. */
    public @Nullable CompoundTag getBlockEntityNbt(BlockPos pos) {
        return pendingBlockEntities.remove(pos);
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = heightmaps.get(type);
        if (heightmap == null) {
            heightmap = getOrCreateHeightmapUnprimed(type);
            heightmap.prime();
        }
        return heightmap.getFirstAvailable(x & 15, z & 15) - 1;
    }
}
