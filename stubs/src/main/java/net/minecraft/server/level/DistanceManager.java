// Stand-in for Minecraft: net.minecraft.server.level.DistanceManager, the chunk-loading tickets of a level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;

public class DistanceManager {
    /** A ticket on a chunk, which keeps the chunks within radius loaded until it expires (expiry 0: never). */
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value, long expiry) {
    }

    private final List<Ticket> tickets = new ArrayList<>();

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, long gameTime) {
        tickets.add(new Ticket(type, pos, radius, value, type.timeout() > 0 ? gameTime + type.timeout() : 0L));
    }

    /** Drops the tickets that have expired by gameTime. */
    public void purgeStaleTickets(long gameTime) { tickets.removeIf(t -> t.expiry() > 0 && t.expiry() <= gameTime); }
}
