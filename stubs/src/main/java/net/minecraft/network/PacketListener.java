// Stand-in for Minecraft: net.minecraft.network.PacketListener, the side that handles packets.
package net.minecraft.network;

/**
 * Empty here; Minecraft's declares methods such as onDisconnect.
 */
public interface PacketListener {
}
