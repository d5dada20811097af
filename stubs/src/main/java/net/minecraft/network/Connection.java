// Stand-in for Minecraft: net.minecraft.network.Connection, a network connection; packets sent over it are dropped.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public class Connection {
    public void send(Packet<?> packet) {
    }
}
