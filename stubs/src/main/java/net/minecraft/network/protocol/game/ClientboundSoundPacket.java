// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundSoundPacket, a sound the server plays at a place for a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * The coordinates are kept exactly as given here, while Minecraft's packet stores them as whole
 * eighths of a block.
 */
public record ClientboundSoundPacket(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSoundEvent(this);
    }
}
