// Stand-in for NeoForge: net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent.
package net.neoforged.neoforge.common.world.chunk;

public class RegisterTicketControllersEvent {
}
