// Stand-in for NeoForge: net.neoforged.neoforge.common.world.chunk.TicketController.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps chunks forced on behalf of owners. The forced chunks are recorded per level and owner, and
 * each holds a ticket on the level's chunks (a ticking one lets the chunk's entities tick).
 */
public class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    /**
     * This stub keeps forced chunks only in memory. NeoForge records them in the level's saved
     * data, so they come back after a restart.
     */
    private final Map<ServerLevel, Map<UUID, Set<Long>>> forced = new HashMap<>();
    private final TicketType<UUID> ticketType;

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
        this.ticketType = TicketType.create(id.toString(), UUID::compareTo, 0);
    }

    public ResourceLocation id() {
        return id;
    }

    /** Adds or removes a ticket; returns whether that changed anything. */
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long chunk = ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
        Map<UUID, Set<Long>> owners = forced.computeIfAbsent(level, l -> new HashMap<>());
        if (add) {
            boolean added = owners.computeIfAbsent(owner, o -> new HashSet<>()).add(chunk);
            if (added) level.getChunkSource().addRegionTicket(ticketType, new ChunkPos(chunkX, chunkZ), ticking ? 2 : 1, owner);
            return added;
        }
        Set<Long> chunks = owners.get(owner);
        boolean removed = chunks != null && chunks.remove(chunk);
        if (chunks != null && chunks.isEmpty()) {
            owners.remove(owner);
        }
        if (removed) level.getChunkSource().removeRegionTicket(ticketType, new ChunkPos(chunkX, chunkZ), ticking ? 2 : 1, owner);
        return removed;
    }

    /** Runs the validation callback over a level's tickets, as when a saved world loads. */
    public void validateTickets(ServerLevel level) {
        callback.validateTickets(level, new TicketHelper(forced.computeIfAbsent(level, l -> new HashMap<>())));
    }
}
