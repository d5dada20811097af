// Stand-in for Minecraft: net.minecraft.network.Connection, a network connection; packets sent over it reach the listener at its other end.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

/**
 * One end of a connection. The client in this process joins its user's server connection to its own
 * packet listener, so a packet the server sends to that player is handled by the client, in order, at
 * once; a connection with nothing at its other end (no client here) drops what it is sent.
 */
public class Connection {
    private PacketListener remote;

    /** The listener at the other end, which handles each packet sent over this connection. */
    public void connect(PacketListener remote) {
        this.remote = remote;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        if (remote != null) {
            ((Packet<PacketListener>) packet).handle(remote);
        }
    }
}
