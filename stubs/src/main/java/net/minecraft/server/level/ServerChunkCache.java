// Stand-in for Minecraft: net.minecraft.server.level.ServerChunkCache, a server level's chunks, generator and tickets.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Holds a level's chunks: a chunk is held while a player is within {@link #PLAYER_RADIUS} chunks of
 * it or a ticket's radius reaches it; a ticket loads the chunks it holds and a player loads every chunk
 * (stored or new) where it lets entities tick; one that nothing holds unloads {@link #UNLOAD_DELAY} ticks after
 * it was last held, loaded or changed.
 */
public class ServerChunkCache extends ChunkSource {
    /** Ticks a chunk that nothing holds stays loaded after it was last held, loaded or changed: a minute. */
    public static final int UNLOAD_DELAY = 1200;
    /** Chunks this near a player are held, their entities ticking (the server's simulation distance). */
    public static final int PLAYER_RADIUS = 10;
    /** Unloads are looked for once a second. */
    private static final int UNLOAD_CHECK_TICKS = 20;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final DistanceManager distanceManager = new DistanceManager();
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final Long2LongMap lastUsed = new Long2LongOpenHashMap();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    /** The chunk if it is loaded, else null (nothing is loaded by asking). */
    @Override
    public LevelChunk getChunkNow(int x, int z) { return level.hasChunk(x, z) ? level.getChunk(x, z) : null; }

    public ChunkGenerator getGenerator() { return generator; }
    @Override
    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }
    public DistanceManager getDistanceManager() { return distanceManager; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        distanceManager.addRegionTicket(type, pos, radius, value, level.getGameTime());
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        distanceManager.removeRegionTicket(type, pos, radius, value);
    }

    /** The chunk's ticket level with the players counted: at most 33 while held, at most 31 while its entities tick. */
    public int getTicketLevel(int chunkX, int chunkZ) {
        int best = distanceManager.getTicketLevel(chunkX, chunkZ);
        for (ServerPlayer player : players()) {
            ChunkPos at = player.chunkPosition();
            int distance = Math.max(Math.abs(at.x - chunkX), Math.abs(at.z - chunkZ));
            best = Math.min(best, DistanceManager.ENTITY_TICKING_LEVEL - PLAYER_RADIUS + distance);
        }
        return best;
    }

    /** The players on the server who are in this level. */
    private List<ServerPlayer> players() {
        return level.getServer().getPlayerList().getPlayers().stream().filter(p -> p.level() == level && !p.isRemoved()).toList();
    }

    /** The chunk was loaded or changed. */
    void touch(long chunk) { lastUsed.put(chunk, level.getGameTime()); }

    /**
     * Expired tickets go; then the chunks the tickets hold load, the chunks where players let entities
     * tick load, and chunks that nothing has held for the unload delay unload.
     */
    public void tick() {
        long now = level.getGameTime();
        distanceManager.purgeStaleTickets(now);
        if (now % UNLOAD_CHECK_TICKS != 0) return;
        distanceManager.forEachHeldChunk(level::getChunk);
        for (ServerPlayer player : players()) {
            ChunkPos at = player.chunkPosition();
            for (int x = at.x - PLAYER_RADIUS; x <= at.x + PLAYER_RADIUS; x++) {
                for (int z = at.z - PLAYER_RADIUS; z <= at.z + PLAYER_RADIUS; z++) level.getChunk(x, z);
            }
        }
        for (LevelChunk chunk : level.loadedChunks()) {
            long key = chunk.getPos().toLong();
            if (getChunkNow(chunk.getPos().x, chunk.getPos().z) != chunk) continue;
            if (getTicketLevel(chunk.getPos().x, chunk.getPos().z) <= DistanceManager.LOADED_LEVEL) {
                lastUsed.put(key, now);
            } else if (now - lastUsed.getOrDefault(key, now) >= UNLOAD_DELAY) {
                lastUsed.remove(key);
                level.unloadChunk(chunk);
            }
        }
    }
}
