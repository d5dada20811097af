// Stand-in for Veil: foundry.veil.api.network.VeilPacketManager, where packets are sent.
package foundry.veil.api.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public final class VeilPacketManager {
    /** Somewhere packets go. */
    @FunctionalInterface
    public interface PacketSink {
        void sendPacket(Packet<?> packet);
    }

    private VeilPacketManager() {
    }

    /** Sends to one player's connection. */
    public static PacketSink player(ServerPlayer player) {
        return packet -> player.connection.send(packet);
    }
}
