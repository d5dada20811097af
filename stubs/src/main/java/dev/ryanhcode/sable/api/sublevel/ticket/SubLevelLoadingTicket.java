// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket, one ticket keeping a sub-level loaded.
package dev.ryanhcode.sable.api.sublevel.ticket;

public record SubLevelLoadingTicket<T>(SubLevelLoadingTicketType<T> type, T value) {
    public String toCompactString() {
        return this.type.id() + "(" + this.value + ")";
    }
}
