/*
 * When a server chunk unloads, finds the edges of Create's track networks that pass near it and
 * samples points along each one. Each point, raised by the track normal, is tested with a
 * clearance box against block collision shapes, and the blocked cells go into GhostObstacleStore.
 * While the server runs, unloads are queued in PENDING and scanned after the tick as one batch per
 * level, whose ChunkAccess objects are read directly. During shutdown each chunk is scanned
 * immediately. `isBlocked` checks loaded chunks live and unloaded ones from the store.
 */
package com.rallarel.loconautics.trainphysics.spacing;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.observer.TrackObserverBlock;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.track.FakeTrackBlock;
import com.simibubi.create.content.trains.track.ITrackBlock;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Records track cells obstructed by world blocks when their chunk unloads, so the cells can
 * still be answered while the chunk is not loaded; loaded chunks are checked live.
 */
@EventBusSubscriber(modid = "loconautics")
public final class GhostObstacles {
    /**
     * The clearance box is 1.6 blocks wide and runs from 0.3 to 2.6 above the sampled point.
     */
    private static final double HALF_WIDTH = 0.8;
    private static final double FLOOR = 0.3;
    private static final double CEILING = 2.6;
    /**
     * Track is sampled every 0.5 blocks. Points up to 1.5 blocks outside a chunk still count for
     * it.
     */
    private static final double SAMPLE = 0.5;
    private static final double MARGIN = 1.5;

    /**
     * Per level, keyed by chunk. A chunk unloaded twice before the tick keeps only its latest
     * ChunkAccess.
     */
    private static final Map<ServerLevel, Long2ObjectMap<ChunkAccess>> PENDING = new HashMap<>();

    private GhostObstacles() {
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ChunkAccess chunk = event.getChunk();
        // Once the server has stopped running no later tick is assumed, so the chunk is scanned
        // right away.
        if (level.getServer().isRunning()) {
            PENDING.computeIfAbsent(level, ignored -> new Long2ObjectOpenHashMap<>())
                    .put(chunk.getPos().toLong(), chunk);
            return;
        }
        var now = new Long2ObjectOpenHashMap<ChunkAccess>();
        now.put(chunk.getPos().toLong(), chunk);
        rescan(level, now);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        // The map is copied and cleared before scanning, so unloads raised during a scan land in a
        // fresh map for the next tick.
        var batches = new ArrayList<>(PENDING.entrySet());
        PENDING.clear();
        for (var batch : batches) {
            rescan(batch.getKey(), batch.getValue());
        }
    }

    static boolean any(ServerLevel level) {
        return !GhostObstacleStore.get(level).isEmpty();
    }

    static boolean isBlocked(ServerLevel level, Vec3 at) {
        BlockPos cell = BlockPos.containing(at);
        var chunk = new ChunkPos(cell);
        // `getChunkNow` never loads a chunk. A loaded one is tested live, with no queued chunks,
        // just as `sampleEdge` tests.
        if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null) {
            return blockedBox(level, null, at);
        }
        // The key is `BlockPos.containing` of the same raised rail point `sampleEdge` records, so
        // callers must pass that point.
        return GhostObstacleStore.get(level).has(chunk.toLong(), cell.asLong());
    }

    private record EdgeRef(TrackGraph graph, TrackEdge edge) {
    }

    private static void rescan(ServerLevel level, Long2ObjectMap<ChunkAccess> chunks) {
        // With no networks nothing is indexed, so every scanned chunk's stored set is cleared.
        Map<UUID, TrackGraph> networks = Create.RAILWAYS == null ? null : Create.RAILWAYS.trackNetworks;
        Long2ObjectMap<List<EdgeRef>> byChunk = networks == null
                ? new Long2ObjectOpenHashMap<>() : indexEdges(level, networks, chunks);
        var store = GhostObstacleStore.get(level);
        for (var chunk : chunks.values()) {
            ChunkPos pos = chunk.getPos();
            var found = new Long2ObjectOpenHashMap<LongSet>();
            var refs = byChunk.get(pos.toLong());
            if (refs != null) {
                for (EdgeRef ref : refs) {
                    sampleEdge(level, chunk, chunks, ref, found);
                }
            }
            int before = store.size(pos.toLong());
            // Cells in the chunk itself are replaced. Cells that fell in neighbouring chunks,
            // because of MARGIN, are only added there and never cleared by this scan.
            store.replace(pos.toLong(), found.remove(pos.toLong()));
            for (var entry : found.long2ObjectEntrySet()) {
                store.add(entry.getLongKey(), entry.getValue());
            }
            int after = store.size(pos.toLong());
            // Only logs chunks that had or now have cells.
            if (before != 0 || after != 0) {
                LoconauticsConstants.LOGGER.info(
                        "[ghostblock] chunk {} {} cells {} to {} neighborsTouched={}",
                        pos.x, pos.z, before, after, found.size()
                );
            }
        }
    }

    private static Long2ObjectMap<List<EdgeRef>> indexEdges(
            ServerLevel level,
            Map<UUID, TrackGraph> networks,
            Long2ObjectMap<ChunkAccess> chunks
    ) {
        var byChunk = new Long2ObjectOpenHashMap<List<EdgeRef>>();
        for (var graph : networks.values()) {
            for (TrackNodeLocation location : graph.getNodes()) {
                if (location.getDimension() != level.dimension()) {
                    continue;
                }
                TrackNode node = graph.locateNode(location);
                var edges = node == null ? null : graph.getConnectionsFrom(node);
                if (edges == null) {
                    continue;
                }
                for (var link : edges.entrySet()) {
                    TrackNode other = link.getKey();
                    TrackEdge edge = link.getValue();
                    // Each edge is seen from both of its nodes, so only the end with the lower net
                    // id registers it. Interdimensional edges are skipped.
                    if (node.getNetId() > other.getNetId() || edge.isInterDimensional()) {
                        continue;
                    }
                    register(byChunk, chunks, new EdgeRef(graph, edge), node, other);
                }
            }
        }
        return byChunk;
    }

    private static void register(
            Long2ObjectMap<List<EdgeRef>> byChunk,
            Long2ObjectMap<ChunkAccess> chunks,
            EdgeRef ref,
            TrackNode a,
            TrackNode b
    ) {
        Vec3 from = a.getLocation().getLocation();
        Vec3 to = b.getLocation().getLocation();
        double chord = from.distanceTo(to);
        double length = ref.edge().getLength();
        // Pads the straight-line bounds for curves. Length 10 with chord 8 gives sqrt(100 - 64) /
        // 2 + 1 = 4.
        double slack = Math.sqrt(Math.max(0.0, length * length - chord * chord)) / 2.0 + 1.0;
        // The minimum gets one extra chunk. minX 20 with slack 4 gives floor(14.5 / 16) - 1 = -1.
        int minCx = Mth.floor((Math.min(from.x, to.x) - slack - MARGIN) / 16.0) - 1;
        int maxCx = Mth.floor((Math.max(from.x, to.x) + slack + MARGIN) / 16.0);
        int minCz = Mth.floor((Math.min(from.z, to.z) - slack - MARGIN) / 16.0) - 1;
        int maxCz = Mth.floor((Math.max(from.z, to.z) + slack + MARGIN) / 16.0);
        boolean hostChecked = false;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                long key = ChunkPos.asLong(cx, cz);
                if (!chunks.containsKey(key)) {
                    continue;
                }
                // The host lookup runs at most once per edge, and only when the edge touches a
                // scanned chunk. An edge whose first node has a host id is not registered in any
                // chunk.
                if (!hostChecked) {
                    if (RailSeams.hostIdOf(a.getLocation()) != null) {
                        return;
                    }
                    hostChecked = true;
                }
                byChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(ref);
            }
        }
    }

    private static void sampleEdge(
            ServerLevel level,
            ChunkAccess chunk,
            Long2ObjectMap<ChunkAccess> chunks,
            EdgeRef ref,
            Long2ObjectMap<LongSet> found
    ) {
        ChunkPos pos = chunk.getPos();
        double minX = pos.getMinBlockX() - MARGIN;
        double maxX = pos.getMaxBlockX() + 1 + MARGIN;
        double minZ = pos.getMinBlockZ() - MARGIN;
        double maxZ = pos.getMaxBlockZ() + 1 + MARGIN;
        TrackEdge edge = ref.edge();
        // Caps the loop at twice the expected sample count plus 8, so length 10 allows 48 steps.
        int guard = (int) (edge.getLength() / SAMPLE) * 2 + 8;
        double t = 0.0;
        while (t <= 1.0 && guard-- > 0) {
            // The rail point a travelling point reports, the track raised by its normal, as
            // RouteScout asks for it and as a loaded chunk is checked.
            Vec3 at = edge.getPosition(ref.graph(), t).add(edge.getNormal(ref.graph(), t));
            // Only points within the chunk plus MARGIN are tested. A recorded cell may still
            // belong to a neighbouring chunk.
            if (at.x >= minX && at.x <= maxX && at.z >= minZ && at.z <= maxZ
                    && blockedBox(level, chunks, at)) {
                BlockPos cell = BlockPos.containing(at);
                found.computeIfAbsent(new ChunkPos(cell).toLong(), ignored -> new LongOpenHashSet())
                        .add(cell.asLong());
            }
            double next = edge.incrementT(t, SAMPLE);
            // If `incrementT` fails to advance, sampling ends rather than looping on the same
            // point.
            if (next <= t) {
                return;
            }
            t = next;
        }
    }

    private static boolean blockedBox(ServerLevel level, Long2ObjectMap<ChunkAccess> extras, Vec3 at) {
        AABB box = new AABB(
                at.x - HALF_WIDTH, at.y + FLOOR, at.z - HALF_WIDTH,
                at.x + HALF_WIDTH, at.y + CEILING, at.z + HALF_WIDTH
        );
        VoxelShape boxShape = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Covers every block the box touches. A point at x 5.5 spans 4.7 to 6.3, so blocks 4 to 6.
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                ChunkAccess source = chunkOf(level, extras, x >> 4, z >> 4);
                // A chunk that is neither queued nor loaded is treated as clear.
                if (source == null) {
                    continue;
                }
                for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++) {
                    if (source.isOutsideBuildHeight(y)) {
                        continue;
                    }
                    p.set(x, y, z);
                    BlockState state = source.getBlockState(p);
                    if (state.isAir() || ignored(state.getBlock())) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(source, p);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    // The box shape is built only once a non-empty collision shape has been found.
                    if (boxShape == null) {
                        boxShape = Shapes.create(box);
                    }
                    // Collision shapes are local to their block, so each is moved to its position
                    // before the intersection test.
                    if (Shapes.joinIsNotEmpty(shape.move(x, y, z), boxShape, BooleanOp.AND)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static ChunkAccess chunkOf(ServerLevel level, Long2ObjectMap<ChunkAccess> extras, int cx, int cz) {
        // Queued chunks are read first, so unloading chunks are scanned from their own data.
        var queued = extras == null ? null : extras.get(ChunkPos.asLong(cx, cz));
        if (queued != null) {
            return queued;
        }
        return level.getChunkSource().getChunkNow(cx, cz);
    }

    private static boolean ignored(Block block) {
        // Track and trackside blocks are never counted as obstacles.
        return block instanceof ITrackBlock
                || block instanceof FakeTrackBlock
                || block instanceof SignalBlock
                || block instanceof StationBlock
                || block instanceof TrackObserverBlock;
    }
}
