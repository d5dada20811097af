// Stand-in for Minecraft: net.minecraft.network.protocol.Packet, a packet for a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
