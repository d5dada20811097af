// Stand-in for Veil: foundry.veil.api.network.handler.ServerPacketContext, a packet received on the server.
package foundry.veil.api.network.handler;

import net.minecraft.server.level.ServerLevel;

public interface ServerPacketContext extends PacketContext {
    @Override
    ServerLevel level();
}
