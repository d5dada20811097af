// Stand-in for Minecraft client: net.minecraft.client.multiplayer.ClientPacketListener, the client's handler of the packets its server sends.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Handles what the server sends through the user's connection: a mod payload goes to the handler
 * registered for it on the client (a payload with none is dropped, reported once), a block entity's
 * data to the client level's block entity there, a sound to the client level's local sounds.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Set<CustomPacketPayload.Type<?>> unhandled = new HashSet<>();

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        CustomPacketPayload payload = packet.payload();
        if (!NetworkRegistry.isRegistered(false, payload.type())) {
            if (unhandled.add(payload.type())) {
                System.err.println("[client] no client handler for payload " + payload.type().id());
            }
            return;
        }
        NetworkRegistry.deliver(false, payload, Minecraft.getInstance().player);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // This looks the block entity up by position alone, while the game also requires its type
        // to match the packet's.
        BlockEntity blockEntity = level == null ? null : level.getBlockEntity(packet.getPos());
        if (blockEntity != null) {
            // This passes a null connection, where the game passes its own connection.
            blockEntity.onDataPacket(null, packet, level.registryAccess());
        }
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            level.playLocalSound(packet.x(), packet.y(), packet.z(), packet.sound(), packet.source(), packet.volume(), packet.pitch(), false);
        }
    }
}
