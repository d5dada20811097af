// Stand-in for Catnip: net.createmod.catnip.platform.services.NetworkHelper; there is no connection, so packets are dropped.
package net.createmod.catnip.platform.services;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class NetworkHelper {
    public void sendToServer(CustomPacketPayload packet) {
    }

    public void sendToAllClients(CustomPacketPayload packet) {
    }
}
