// Stand-in for Minecraft: net.minecraft.network.protocol.Packet.
package net.minecraft.network.protocol;

public class Packet<T> {
}
