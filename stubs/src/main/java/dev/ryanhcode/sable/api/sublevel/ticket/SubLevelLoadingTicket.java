// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket.
package dev.ryanhcode.sable.api.sublevel.ticket;

public class SubLevelLoadingTicket<T> {
}
