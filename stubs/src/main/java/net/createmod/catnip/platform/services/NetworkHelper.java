// Stand-in for Catnip: net.createmod.catnip.platform.services.NetworkHelper; packets to the server go through NeoForge's distributor, packets to all clients are dropped.
package net.createmod.catnip.platform.services;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class NetworkHelper {
    public void sendToServer(CustomPacketPayload packet) {
        PacketDistributor.sendToServer(packet);
    }

    /**
     * Drops the packet, unlike Catnip, which sends it to every connected client.
     */
    public void sendToAllClients(CustomPacketPayload packet) {
    }
}
