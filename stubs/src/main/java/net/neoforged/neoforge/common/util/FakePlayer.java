// Stand-in for NeoForge: net.neoforged.neoforge.common.util.FakePlayer.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it, used where game code needs a player to act. */
public class FakePlayer extends ServerPlayer {
    /**
     * Unlike NeoForge's FakePlayer, this stub overrides nothing, so it takes damage like a normal
     * player.
     */
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }
}
