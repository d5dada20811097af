// Stand-in for Sable: dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager.
package dev.ryanhcode.sable.sublevel.system.ticket;

public class PhysicsChunkTicketManager {
}
