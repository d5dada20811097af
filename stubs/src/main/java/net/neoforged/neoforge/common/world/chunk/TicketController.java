// Stand-in for NeoForge: net.neoforged.neoforge.common.world.chunk.TicketController.
package net.neoforged.neoforge.common.world.chunk;

public class TicketController {
}
