// Stand-in for Create: com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer.
package com.simibubi.create.content.kinetics.deployer;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;

/** The player a deployer acts as. */
public class DeployerFakePlayer extends FakePlayer {
    private static final GameProfile DEPLOYER_PROFILE =
        new GameProfile(UUID.fromString("9e2faded-cafe-4ec2-c314-dad129ae971d"), "Deployer");

    public DeployerFakePlayer(ServerLevel world) {
        super(world, DEPLOYER_PROFILE);
    }
}
