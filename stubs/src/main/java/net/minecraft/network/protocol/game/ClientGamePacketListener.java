// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientGamePacketListener, the client's handler of game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public interface ClientGamePacketListener extends PacketListener {
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);
}
