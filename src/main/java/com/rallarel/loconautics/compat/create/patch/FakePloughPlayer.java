package com.rallarel.loconautics.compat.create.patch;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Fake player that {@link PloughWorldActor} hands a hoe to when tilling from outside a
 * contraption, since using an item on a block needs a player.
 */
public final class FakePloughPlayer extends FakePlayer {

    /** Fixed profile shared by every plough fake player. */
    private static final GameProfile PROFILE = new GameProfile(
        UUID.fromString("9e2faded-eeee-4ec2-c314-dad129ae971d"), "[Plough]");

    private FakePloughPlayer(ServerLevel level) {
        super(level, PROFILE);
    }

    /**
     * Builds a new fake player on every call, so nothing carries over between tills. All instances
     * share the one fixed PROFILE.
     */
    public static FakePloughPlayer get(ServerLevel level) {
        return new FakePloughPlayer(level);
    }
}
