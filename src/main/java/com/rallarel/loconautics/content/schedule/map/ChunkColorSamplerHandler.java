/*
 * Keeps per-chunk map colours current by queueing chunks to sample and draining that queue on the
 * server tick. Loading a chunk within 128 blocks of a player in the same level queues an ordinary
 * sample, and breaking a track block queues a forced one. Each tick works through at most 16
 * entries, samples the chunk with ChunkMapColorSampler and stores the bytes in the level's
 * MapColorStorage.
 */
package com.rallarel.loconautics.content.schedule.map;

import com.simibubi.create.content.trains.track.ITrackBlock;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class ChunkColorSamplerHandler {

    private static final TagKey<Block> CREATE_TRACKS =
            TagKey.create(Registries.BLOCK,
                    ResourceLocation.fromNamespaceAndPath("create", "tracks"));

    /**
     * Set by the constructor, so get() returns the most recently constructed handler, or null
     * before any exists.
     */
    private static ChunkColorSamplerHandler instance;

    public static ChunkColorSamplerHandler get() {
        return instance;
    }

    public ChunkColorSamplerHandler() {
        instance = this;
    }

    private record PendingSample(ServerLevel level, ChunkPos pos, boolean force) {}

    /**
     * A lock-free queue, so events can add entries while the tick handler polls them; one chunk
     * may be queued more than once.
     */
    private final Queue<PendingSample> pending = new ConcurrentLinkedQueue<>();


    /**
     * Forced samples overwrite stored colours even when the chunk already has an entry.
     */
    public void forceResample(ServerLevel level, ChunkPos pos) {
        pending.add(new PendingSample(level, pos, true));
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ChunkPos pos = event.getChunk().getPos();
        if (!hasNearbyPlayer(level, pos)) return;

        pending.add(new PendingSample(level, pos, false));
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState state = event.getState();
        boolean isTrack = state.getBlock() instanceof ITrackBlock
                || state.is(CREATE_TRACKS);
        if (!isTrack) return;

        // ChunkPos from a block position uses floor division by 16, so block x = -1 maps to chunk
        // x = -1.
        forceResample(level, new ChunkPos(event.getPos()));
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Caps the work at 16 chunks per tick; anything left waits for later ticks in arrival
        // order.
        for (int processed = 0; processed < 16; processed++) {
            PendingSample sample = pending.poll();
            if (sample == null) break;
            processChunk(sample.level, sample.pos, sample.force);
        }
    }

    private void processChunk(ServerLevel level, ChunkPos pos, boolean force) {
        // Unforced samples are skipped once colours are stored, so repeated loads of a chunk cost
        // only a storage lookup.
        if (!force && MapColorStorage.get(level).read(pos.x, pos.z) != null) {
            return;
        }
        // getChunkNow does not load or generate, so chunks unloaded since queueing are dropped
        // rather than reloaded.
        if (level.getChunkSource().getChunkNow(pos.x, pos.z) == null) {
            return;
        }
        byte[] colors = ChunkMapColorSampler.sample(level, pos);
        MapColorStorage.get(level).write(pos.x, pos.z, colors);
    }

    private boolean hasNearbyPlayer(ServerLevel level, ChunkPos pos) {
        int centerX = pos.getMiddleBlockX();
        int centerZ = pos.getMiddleBlockZ();
        return level.getServer().getPlayerList().getPlayers().stream()
                .filter(p -> p.level() == level)
                .anyMatch(p -> {
                    double dx = p.getX() - centerX;
                    double dz = p.getZ() - centerZ;
                    // 16384 is 128 squared, so this tests horizontal distance under 128 blocks
                    // from the chunk centre; height is ignored.
                    return dx * dx + dz * dz < 16384.0;
                });
    }
}
