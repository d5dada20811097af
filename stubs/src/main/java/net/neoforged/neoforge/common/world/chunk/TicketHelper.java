// Stand-in for NeoForge: net.neoforged.neoforge.common.world.chunk.TicketHelper.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The restored entity-owned tickets of one controller in one level, open to removal. */
public class TicketHelper {
    private final Map<UUID, Set<Long>> entityTickets;

    public TicketHelper(Map<UUID, Set<Long>> entityTickets) {
        this.entityTickets = entityTickets;
    }

    /** Chunk positions (ChunkPos.toLong form) held per owner. */
    public Map<UUID, Set<Long>> getEntityTickets() {
        return entityTickets;
    }

    public void removeAllTickets(UUID owner) {
        // Unlike NeoForge, this drops only the record; tickets already placed on the level stay.
        entityTickets.remove(owner);
    }
}
