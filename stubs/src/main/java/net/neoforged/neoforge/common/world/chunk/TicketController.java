// Stand-in for NeoForge: net.neoforged.neoforge.common.world.chunk.TicketController.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Keeps chunks forced on behalf of owners. The forced chunks are recorded per level and owner;
 * the plain level keeps every chunk it holds, so recording is all forcing needs.
 */
public class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<UUID, Set<Long>>> forced = new HashMap<>();

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() {
        return id;
    }

    /** Adds or removes a ticket; returns whether that changed anything. */
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long chunk = ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
        Map<UUID, Set<Long>> owners = forced.computeIfAbsent(level, l -> new HashMap<>());
        if (add) {
            return owners.computeIfAbsent(owner, o -> new HashSet<>()).add(chunk);
        }
        Set<Long> chunks = owners.get(owner);
        boolean removed = chunks != null && chunks.remove(chunk);
        if (chunks != null && chunks.isEmpty()) {
            owners.remove(owner);
        }
        return removed;
    }

    /** Runs the validation callback over a level's tickets, as when a saved world loads. */
    public void validateTickets(ServerLevel level) {
        callback.validateTickets(level, new TicketHelper(forced.computeIfAbsent(level, l -> new HashMap<>())));
    }
}
