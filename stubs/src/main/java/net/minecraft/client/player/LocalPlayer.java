// Stand-in for Minecraft client: net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The player this client controls, with the movement keys it holds. */
public class LocalPlayer extends Player {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    /** Creative players build instantly; that ability is what the server sends for the mode. */
    @Override
    public boolean isCreative() {
        return getAbilities().instabuild;
    }

    /** No spectator mode is kept here, as on the server side. */
    @Override
    public boolean isSpectator() {
        return false;
    }
}
