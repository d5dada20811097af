// Stand-in for Sable: dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket, tells a client to drop a sub-level.
package dev.ryanhcode.sable.network.packets.tcp;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientboundStopTrackingSubLevelPacket implements CustomPacketPayload {
    public static final Type<ClientboundStopTrackingSubLevelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "stop_tracking_sub_level"));

    /** The sub-level's plot, packed as a chunk position (x low, z high), counted in plots from the grid's origin. */
    private final long plotCoordinate;

    public ClientboundStopTrackingSubLevelPacket(long plotCoordinate) {
        this.plotCoordinate = plotCoordinate;
    }

    public long plotCoordinate() {
        return this.plotCoordinate;
    }

    @Override
    public Type<ClientboundStopTrackingSubLevelPacket> type() {
        return TYPE;
    }
}
