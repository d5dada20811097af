// Stand-in for Minecraft client: net.minecraft.client.player.RemotePlayer, another player as this client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** A player the server shows this client: it moves where the server says, and is never in creative or spectator mode here. */
public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    /**
     * Fixed here; the real client player reads creative and spectator mode from its player-list
     * entry.
     */
    @Override
    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }
}
