// Stand-in for NeoForge: net.neoforged.neoforge.common.world.chunk.LoadingValidationCallback.
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;

/** Called for each level when saved tickets are restored; it may remove the ones no longer wanted. */
@FunctionalInterface
public interface LoadingValidationCallback {
    void validateTickets(ServerLevel level, TicketHelper ticketHelper);
}
