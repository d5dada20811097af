// Stand-in for Sable: dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket, tells a client to drop a sub-level.
package dev.ryanhcode.sable.network.packets.tcp;

public class ClientboundStopTrackingSubLevelPacket {
    /** The sub-level's plot, packed as a chunk position (x low, z high). */
    private final long plotCoordinate;

    public ClientboundStopTrackingSubLevelPacket(long plotCoordinate) {
        this.plotCoordinate = plotCoordinate;
    }

    public long plotCoordinate() {
        return this.plotCoordinate;
    }
}
