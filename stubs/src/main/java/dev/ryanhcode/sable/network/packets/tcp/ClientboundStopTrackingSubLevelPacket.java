// Stand-in for Sable: dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket.
package dev.ryanhcode.sable.network.packets.tcp;

public class ClientboundStopTrackingSubLevelPacket {
}
