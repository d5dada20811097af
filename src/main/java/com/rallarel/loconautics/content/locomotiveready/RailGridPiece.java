package com.rallarel.loconautics.content.locomotiveready;

import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The single piece of the {@link RailGridStructure}, covering 192×192 blocks
 * around its origin. Carries no geometry itself — in {@code postProcess} it
 * looks up (and caches) the {@link RailGridLayout} for its own origin + seed,
 * and places only the blocks that fall inside the chunk currently running
 * postProcess.
 *
 * <p>The cache is keyed on (origin, seed) rather than chunk coordinates, so
 * every chunk of one structure reuses the one computed layout. A small
 * access-ordered LRU bounds memory.
 */
public final class RailGridPiece extends StructurePiece {

    /** Cap on cached layouts — access-ordered, so the hottest entries survive. */
    private static final Map<LayoutKey, Map<Long, List<RailGridLayout.Placement>>> CACHE =
            new LinkedHashMap<LayoutKey, Map<Long, List<RailGridLayout.Placement>>>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<LayoutKey, Map<Long, List<RailGridLayout.Placement>>> eldest) {
                    // Keeps at most 6 layouts. With the access-order flag (true), every get()
                    // refreshes an entry, so the least recently used layout is evicted first.
                    // LinkedHashMap isn't thread-safe, so every access goes through synchronized
                    // (CACHE).
                    return size() > 6;
                }
            };

    /**
     * The only field saved; the centre is recovered from the bounding box, so seed and box
     * together select the cached layout.
     */
    private final long seed;

    public RailGridPiece(int cx, int oy, int cz, long seed) {
        // Spans 192 blocks per axis, centre inclusive: for cx = 8 the X range is -88..103. Y
        // covers oy - 1 to oy + 4. postProcess inverts these offsets, so change both together.
        super(LocomotiveReadyWorld.RAIL_GRID_PIECE.get(), 0, new BoundingBox(
                cx - 96, oy - 1, cz - 96,
                cx + 96 - 1, oy + 4, cz + 96 - 1));
        this.seed = seed;
    }

    /**
     * Loading constructor: the bounding box comes from the superclass tag, the seed from "Seed".
     */
    public RailGridPiece(CompoundTag tag) {
        super(LocomotiveReadyWorld.RAIL_GRID_PIECE.get(), tag);
        this.seed = tag.getLong("Seed");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putLong("Seed", seed);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        BoundingBox own = getBoundingBox();
        // Inverts the constructor's box: minX = cx - 96 and minY = oy - 1. For minX = -88 this
        // gives cx = 8.
        int cx = own.minX() + 96;
        int oy = own.minY() + 1;
        int cz = own.minZ() + 96;
        Map<Long, List<RailGridLayout.Placement>> layout = layoutFor(cx, oy, cz, seed);

        // Layouts are grouped by ChunkPos.toLong(); a chunk with no placements gets an empty list
        // and writes nothing.
        for (RailGridLayout.Placement placement : layout.getOrDefault(chunkPos.toLong(), List.of())) {
            BlockPos at = placement.pos();
            // Only positions inside the box given for this call are written, even if the chunk's
            // list holds more.
            if (!box.isInside(at)) continue;

            BlockState state = placement.state();
            // UPDATE_CLIENTS alone sends the change to clients without notifying neighbouring
            // blocks.
            level.setBlock(at, state, Block.UPDATE_CLIENTS);
            if (placement.nbt() != null) {
                // Load into a live BlockEntity if setBlock created one;
                // otherwise stage the NBT on the chunk.
                BlockEntity be = level.getBlockEntity(at);
                if (be != null) {
                    be.loadWithComponents(placement.nbt(), level.registryAccess());
                } else {
                    level.getChunk(at).setBlockEntityNbt(placement.nbt());
                }
            }
            // This runs after any placement NBT is applied, so a track whose state has HAS_BE
            // false loses a block entity even if one was just loaded.
            if (state.getBlock() instanceof TrackBlock) {
                // Tracks whose state says they carry no BlockEntity get any
                // existing one removed.
                if (!state.getValue(TrackBlock.HAS_BE)) {
                    level.getChunk(at).removeBlockEntity(at);
                }
                if (needsTick(at, state)) {
                    // One deferred tick so the track is processed once the
                    // world is actually running.
                    level.scheduleTick(at, state.getBlock(), 1);
                }
            }
        }
    }

    /**
     * Tracks with a BlockEntity, crossing shapes, and tracks on a chunk edge
     * get a scheduled tick.
     */
    private static boolean needsTick(BlockPos at, BlockState state) {
        // Masking gives the in-chunk coordinate 0..15, also for negative positions: -1 & 15 = 15.
        int x = at.getX() & 15;
        int z = at.getZ() & 15;
        return state.getValue(TrackBlock.HAS_BE)
                || state.getValue(TrackBlock.SHAPE) == TrackShape.CR_O
                || x == 0 || x == 15
                || z == 0 || z == 15;
    }

    /**
     * The lock is held only around map access, so a slow build never blocks lookups of other keys.
     * Of two concurrent builds, the last put wins, but each caller still uses its own result.
     */
    private static Map<Long, List<RailGridLayout.Placement>> layoutFor(int cx, int oy, int cz, long seed) {
        LayoutKey key = new LayoutKey(cx, oy, cz, seed);
        synchronized (CACHE) {
            Map<Long, List<RailGridLayout.Placement>> cached = CACHE.get(key);
            if (cached != null) return cached;
        }
        // Built outside the lock, so a race could compute the same key twice.
        Map<Long, List<RailGridLayout.Placement>> built = RailGridLayout.buildByChunk(cx, oy, cz, seed);
        synchronized (CACHE) {
            CACHE.put(key, built);
        }
        return built;
    }

    /**
     * Record equality covers all four fields, so the same origin with a different seed gets its
     * own entry.
     */
    private record LayoutKey(int cx, int oy, int cz, long seed) {}
}
