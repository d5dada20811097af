// Stand-in for Veil: foundry.veil.api.network.VeilPacketManager.
package foundry.veil.api.network;

public class VeilPacketManager {
    public static class PacketSink {
    }
}
