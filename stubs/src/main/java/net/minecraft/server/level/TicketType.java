// Stand-in for Minecraft: net.minecraft.server.level.TicketType.
package net.minecraft.server.level;

public class TicketType<T> {
}
