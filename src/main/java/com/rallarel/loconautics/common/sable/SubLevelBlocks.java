package com.rallarel.loconautics.common.sable;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Typed reads of a sub-level's blocks and block entities.
 *
 * <p>The block walk only covers the cells inside the plot's bounding box within each loaded
 * chunk, and skips every chunk section that holds nothing but air.
 */
public final class SubLevelBlocks {

    @FunctionalInterface
    public interface BlockVisitor {
        /** Return false to stop the walk early. */
        boolean visit(BlockPos localPos, BlockState state);
    }

    private SubLevelBlocks() {
    }

    /**
     * Visit every position inside the plot bounds of {@code sub}, in its plot's local coordinates.
     * The {@code pos} of each visit is a reused {@link BlockPos.MutableBlockPos}; copy it if the
     * visitor keeps it.
     */
    public static void forEachBlock(SubLevel sub, BlockVisitor visitor) {
        // A null or removed sub-level visits nothing, so the visitor is never called.
        if (sub == null || sub.isRemoved()) return;
        BoundingBox3ic plot = sub.getPlot().getBoundingBox();
        // This one cursor is handed to every visit; the visitor sees its value change between
        // calls.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (var holder : sub.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            // Clip the plot bounds to this chunk's columns.
            ChunkPos cp = chunk.getPos();
            // If the plot does not reach this chunk's columns, min ends up above max and the X and
            // Z loops run zero times.
            int minX = Math.max(plot.minX(), cp.getMinBlockX());
            int maxX = Math.min(plot.maxX(), cp.getMaxBlockX());
            int minZ = Math.max(plot.minZ(), cp.getMinBlockZ());
            int maxZ = Math.min(plot.maxZ(), cp.getMaxBlockZ());
            // Clamp the plot's Y range to the sections this chunk actually has.
            int firstSection = Math.max(0, chunk.getSectionIndex(plot.minY()));
            int lastSection = Math.min(chunk.getSectionsCount() - 1, chunk.getSectionIndex(plot.maxY()));
            for (int si = firstSection; si <= lastSection; si++) {
                var section = chunk.getSection(si);
                // The visitor never receives cells from all-air sections. A visitor therefore
                // cannot count every cell in the plot, only the cells of sections that hold
                // something.
                if (section.hasOnlyAir()) continue;
                // Section index to world Y. For example, with a min section of -4, index 0 starts
                // at Y -64 and covers -64..-49.
                int sectionMinY = (chunk.getMinSection() + si) * 16;
                int minY = Math.max(plot.minY(), sectionMinY);
                int maxY = Math.min(plot.maxY(), sectionMinY + 15);
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            cursor.set(x, y, z);
                            // The mask gives the cell inside the 16-block section and also holds
                            // for negative coordinates, e.g. -1 & 15 = 15.
                            if (!visitor.visit(cursor, section.getBlockState(x & 15, y & 15, z & 15))) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /** True when the sub-level holds any block that is an instance of {@code type}. */
    public static boolean hasBlock(SubLevel sub, Class<? extends Block> type) {
        // The result is held in a one-slot array because a lambda can only capture effectively
        // final locals.
        boolean[] found = {false};
        forEachBlock(sub, (pos, state) -> {
            if (type.isInstance(state.getBlock())) {
                found[0] = true;
                // Returning false ends the walk at the first match.
                return false;
            }
            return true;
        });
        return found[0];
    }

    /** Number of non-air blocks on the sub-level. */
    public static int countBlocks(SubLevel sub) {
        int[] count = {0};
        forEachBlock(sub, (pos, state) -> {
            // Air cells inside non-air sections are still visited, so they are filtered here.
            if (!state.isAir()) count[0]++;
            return true;
        });
        return count[0];
    }

    // ===================================================================================
    // Block entities.
    //
    // Block entities are stored per loaded chunk of the plot. They are collected once and
    // cached against the total block entity count of those chunks; a change in that count
    // rebuilds the list.
    // ===================================================================================

    private record Cached(int count, long checkedTick, List<BlockEntity> entities) {
    }

    /**
     * Weak keys let an entry drop once nothing else holds its sub-level. Each get and put is
     * locked separately, not as one step.
     */
    private static final Map<SubLevel, Cached> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Every block entity on the sub-level, in plot-chunk order. Cached until the recount invalidates it. */
    public static List<BlockEntity> blockEntities(SubLevel sub) {
        if (sub == null || sub.isRemoved()) return List.of();
        // The count is rebuilt on every call, one pass over the loaded chunks. That is the check
        // that guards the cached list.
        int count = 0;
        for (var holder : sub.getPlot().getLoadedChunks()) {
            count += holder.getChunk().getBlockEntities().size();
        }
        long tick = sub.getLevel().getGameTime();
        Cached cached = CACHE.get(sub);
        // A different count skips this branch and rebuilds the list below.
        if (cached != null && cached.count() == count) {
            // An unchanged count can still hide a replaced entity, so the cached entries are
            // checked for removal, at most once per game tick.
            if (cached.checkedTick() == tick) return cached.entities();
            if (noneRemoved(cached.entities())) {
                // Stamping this tick makes further calls in the same tick return the list without
                // scanning it again.
                CACHE.put(sub, new Cached(count, tick, cached.entities()));
                return cached.entities();
            }
        }
        List<BlockEntity> out = new ArrayList<>(count);
        for (var holder : sub.getPlot().getLoadedChunks()) {
            out.addAll(holder.getChunk().getBlockEntities().values());
        }
        // The list is shared with every later caller through the cache, so it is wrapped
        // read-only.
        List<BlockEntity> fresh = Collections.unmodifiableList(out);
        CACHE.put(sub, new Cached(count, tick, fresh));
        return fresh;
    }

    private static boolean noneRemoved(List<BlockEntity> entities) {
        for (int i = 0, n = entities.size(); i < n; i++) {
            if (entities.get(i).isRemoved()) return false;
        }
        return true;
    }

    /** The first block entity of {@code type} on the sub-level, or null. */
    @Nullable
    public static <T extends BlockEntity> T find(SubLevel sub, Class<T> type) {
        for (BlockEntity be : blockEntities(sub)) {
            // The first match in plot-chunk order; which entity that is can change when chunks
            // load or unload.
            if (type.isInstance(be)) return type.cast(be);
        }
        return null;
    }

    /** Every block entity of {@code type} on the sub-level. */
    public static <T extends BlockEntity> List<T> findAll(SubLevel sub, Class<T> type) {
        // A fresh mutable list per call, separate from the cached one.
        List<T> out = new ArrayList<>();
        for (BlockEntity be : blockEntities(sub)) {
            if (type.isInstance(be)) out.add(type.cast(be));
        }
        return out;
    }
}
