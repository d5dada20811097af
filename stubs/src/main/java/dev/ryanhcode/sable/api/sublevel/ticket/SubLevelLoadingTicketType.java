// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType.
package dev.ryanhcode.sable.api.sublevel.ticket;

public class SubLevelLoadingTicketType<T> {
}
