// Stand-in for Minecraft: net.minecraft.server.level.DistanceManager, the chunk-loading tickets of a level.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.world.level.ChunkPos;

public class DistanceManager {
    /** The highest ticket level at which a chunk stays loaded; at 31 or lower its entities tick. */
    public static final int LOADED_LEVEL = 33;
    public static final int ENTITY_TICKING_LEVEL = 31;

    /** A ticket on a chunk, which holds the chunks within radius loaded until it expires (expiry 0: never). */
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value, long expiry) {
    }

    private record Key(TicketType<?> type, ChunkPos pos, int radius, Object value) {
    }

    private final Map<Key, Ticket> tickets = new LinkedHashMap<>();

    /** Adds the ticket; the same ticket added again only has its expiry renewed. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, long gameTime) {
        tickets.put(new Key(type, pos, radius, value), new Ticket(type, pos, radius, value, type.timeout() > 0 ? gameTime + type.timeout() : 0L));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.remove(new Key(type, pos, radius, value));
    }

    /** Drops the tickets that have expired by gameTime. */
    public void purgeStaleTickets(long gameTime) { tickets.values().removeIf(t -> t.expiry() > 0 && t.expiry() <= gameTime); }

    /** Calls back with each chunk a ticket holds (ticket level 33 or lower). */
    public void forEachHeldChunk(BiConsumer<Integer, Integer> chunk) {
        for (Ticket t : List.copyOf(tickets.values())) {
            for (int x = t.pos().x - t.radius(); x <= t.pos().x + t.radius(); x++) {
                for (int z = t.pos().z - t.radius(); z <= t.pos().z + t.radius(); z++) chunk.accept(x, z);
            }
        }
    }

    /**
     * The chunk's ticket level: a ticket of radius r gives its own chunk 33 - r, one more for each
     * chunk further out; with no ticket near, above 33 (not held).
     */
    public int getTicketLevel(int chunkX, int chunkZ) {
        int best = LOADED_LEVEL + 1;
        for (Ticket t : tickets.values()) {
            int distance = Math.max(Math.abs(t.pos().x - chunkX), Math.abs(t.pos().z - chunkZ));
            best = Math.min(best, LOADED_LEVEL - t.radius() + distance);
        }
        return best;
    }
}
